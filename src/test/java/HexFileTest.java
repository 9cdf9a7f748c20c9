/*
 * Checks that HexFile turns Intel HEX files into Section lists and writes them back. Bundled test
 * resources are loaded and their sections' address, data and entryPoint are compared with expected
 * values. Names with a "jar:" prefix load bundled loader images of 64 zero bytes. The save test
 * writes loaded sections plus one extra section to a temporary file, checks every record's
 * checksum and 64 KiB limit, and reloads the file to compare addresses and data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HexFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Reads the sections only after load() has run on the same HexFile.
	 */
	private static List<Section> load(String path) {
		HexFile hexFile = new HexFile(path);
		hexFile.load();
		return hexFile.getSections();
	}

	private static String resource(String name) throws Exception {
		return Path.of(HexFileTest.class.getResource("/" + name).toURI()).toString();
	}

	/**
	 * Builds the bytes from, from+1, ..., to-1, so count(0, 48) gives 0 to 47; values above 127
	 * wrap through the byte cast.
	 */
	private static byte[] count(int from, int to) {
		byte[] bytes = new byte[to - from];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)(from + i);
		return bytes;
	}

	@Test
	public void loadSplitsSectionsAtAddressGapsOnly() throws Exception {
		// zone64.hex splits where the addresses jump from 0x80020008 to 0x80020100.
		List<Section> sections = load(resource("zone64.hex"));
		assertEquals(2, sections.size());
		assertEquals(0x80020000L, sections.get(0).address);
		assertArrayEquals(new byte[] {3, 0x35, 5, 0, 3, 0x35, 5, 0}, sections.get(0).data);
		assertEquals(0x80020100L, sections.get(1).address);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, sections.get(1).data);

		// A second type 04 record that continues the same run of addresses keeps one section.
		sections = load(resource("cross.hex"));
		assertEquals(1, sections.size());
		assertEquals(0x2000FFF0L, sections.get(0).address);
		assertArrayEquals(count(0, 48), sections.get(0).data);

		assertEquals(0x20000000L, load(resource("kernel.hex")).get(0).entryPoint);
	}

	@Test
	public void loadInvertsTheBundledLoaders() {
		String[] names = {"jar:HpP3pB2d.cer", "jar:vX6fT4hc.cer"};
		long[] addresses = {0x20000000L, 0x80000000L};
		for (int i = 0; i < names.length; i++) {
			Section section = load(names[i]).get(0);
			assertEquals(addresses[i], section.address);
			assertEquals(addresses[i], section.entryPoint);
			assertArrayEquals(new byte[64], section.data);
		}
	}

	@Test
	public void saveWritesCheckedRecordsThatComeBackAtTheSameAddresses() throws Exception {
		List<Section> sections = new ArrayList<>(load(resource("cross.hex")));
		// This section spans 0x7FFFFFD8 to 0x8000003C, so its 100 bytes cross the upper-address
		// boundary at 0x80000000 and have to be written in separate records.
		sections.add(new Section(null, 0x80000000L - 40, count(0, 100), 0));
		File out = dir.newFile("out.hex");
		new HexFile(out.getPath(), sections).save();

		List<String> records = Files.readAllLines(out.toPath());
		for (String line : records) {
			int sum = 0;
			// Adds every byte pair after the colon, checksum included, so a valid record sums to 0
			// modulo 256.
			for (int i = 1; i < line.length(); i += 2)
				sum += Integer.parseInt(line.substring(i, i + 2), 16);
			assertEquals(line, 0, sum & 0xFF);
			// No record runs past a 64 KiB boundary.
			assertTrue(line, Integer.parseInt(line.substring(3, 7), 16) + Integer.parseInt(line.substring(1, 3), 16) <= 0x10000);
		}
		// cross.hex runs from 0x2000FFF0 for 48 bytes, into the 0x2001 upper half; the checksum is
		// 0x100 - (02+04+20+01) = 0xD9.
		assertTrue(records.contains(":020000042001D9"));

		List<Section> saved = load(out.getPath());
		// An equal count shows that sections split over several records still come back whole.
		assertEquals(sections.size(), saved.size());
		for (int i = 0; i < sections.size(); i++) {
			assertEquals(sections.get(i).address, saved.get(i).address);
			assertArrayEquals(sections.get(i).data, saved.get(i).data);
		}
	}
}
