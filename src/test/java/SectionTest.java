import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class SectionTest {

	private static int detect(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		return new Section(null, 0, data, 0).detectXlen();
	}

	@Test
	public void detectXlenCountsVotes() {
		// lw and sw vote 32; ld votes 64; the four trailing bytes are never read.
		assertEquals(32, detect(0x03, 0x25, 0x05, 0x00, 0x23, 0x20, 0xa5, 0x00, 0, 0, 0, 0));
		assertEquals(64, detect(0x03, 0x35, 0x05, 0x00, 0, 0, 0, 0));
		// addw (OP-32 opcode) votes 64.
		assertEquals(64, detect(0x3b, 0x05, 0xb5, 0x00, 0, 0, 0, 0));
		// Compressed c.lw votes 32 and c.ld votes 64.
		assertEquals(32, detect(0x08, 0x41, 0, 0, 0, 0));
		assertEquals(64, detect(0x08, 0x61, 0, 0, 0, 0));
		// The second parcel of a 32-bit instruction (here 0x6000, c.ld's pattern) casts no vote.
		assertEquals(-1, detect(0x13, 0x00, 0x00, 0x60, 0, 0, 0, 0));
		// A tie, or data too short to sample, is undecided.
		assertEquals(-1, detect(0x08, 0x41, 0x08, 0x61, 0, 0, 0, 0));
		assertEquals(-1, detect(0x03, 0x25, 0x05));
	}

	@Test
	public void embedSignatureWritesRotatedDigestWordsAtOffsetFour() throws Exception {
		byte[] data = new byte[80];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		byte[] before = data.clone();
		new Section(null, 0, data, 0).embedSignature();

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(before, 36, 80));
		byte[] expected = before.clone();
		for (int i = 0; i < 8; i++) {
			int word = ((digest[4 * i] & 0xff) << 24) | ((digest[4 * i + 1] & 0xff) << 16)
					| ((digest[4 * i + 2] & 0xff) << 8) | (digest[4 * i + 3] & 0xff);
			int rotated = Integer.rotateLeft(word, 2 * i + 1);
			for (int b = 0; b < 4; b++)
				expected[4 + 4 * i + b] = (byte)(rotated >>> (8 * b));
		}
		assertArrayEquals(expected, data);
	}
}
