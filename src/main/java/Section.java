import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/*
 *	Loadable binary section, parsed from the input hex file.
 */
public final class Section {
	
	/**
	 * Load address of data[0]; data is one contiguous run of bytes from that address.
	 */
	public final long address;
	
	public final byte[] data;
	
	public final long entryPoint;
	
	private HexFile hexFile;
	
	/*
	 *	Create a new section.
	 *	@param hexFile the hex file where this section belongs
	 *	@param address the section start address
	 *	@param data the section binary data
	 *	@param entryPoint the start address declared by the hex file
	 */
	Section(HexFile hexFile, long address, byte[] data, long entryPoint) {
		// The array is kept, not copied; HexFile.load fills it in place after the section is
		// created.
		this.hexFile = hexFile;
		this.address = address;
		this.data = data;
		this.entryPoint = entryPoint;
	}
	
	
	/*
	 *	Calculate the signature over the data from offset 36 to the end and embed
	 *	its 32 bytes into the data array of this section, at offset 4.
	 */
	public final void embedSignature() {
    	byte[] digest = null;
    	
    	try {
    		MessageDigest md = MessageDigest.getInstance("SHA-256");
    		// Hashing starts at 36 = 4 + 32, so the 32-byte field written below and the 4 bytes
    		// before it are not covered; data must be at least 36 bytes long.
    		byte[] hashable = Arrays.copyOfRange(data, 36, data.length);
    		digest = md.digest(hashable);
    	} catch (NoSuchAlgorithmException e) {
    		Log.error("no such algorithm SHA-256 \n");
    		System.exit(1);	
    	}
    	
    	// Word i of the big-endian digest is rotated left by 2i+1; e.g. 0x80000001 rotated by 1
    	// gives 0x00000003.
    	int[] rotate = new int[] {1, 3, 5, 7, 9, 11, 13, 15};
    	
    	ByteBuffer src = ByteBuffer.wrap(digest);
    	ByteBuffer dst = ByteBuffer.allocate(4 * 8);
    	// Rotated words are stored little-endian, so the embedded bytes differ in order from the
    	// raw digest.
    	dst.order(ByteOrder.LITTLE_ENDIAN);
    	
    	for (int i = 0; i < 8; i++) {
    		int word = src.getInt();
    		dst.putInt((word << rotate[i]) | (word >>> (32 - rotate[i]))); 
    	}
    	
    	digest = dst.array();
    	
    	for (int digestIdx = 0; digestIdx < digest.length; digestIdx++) {
    		data[4 + digestIdx] = digest[digestIdx];
    	}
    	
    	// BigInteger drops leading zero bytes, so the format pads back to all 64 digits.
    	Log.info("%064x \n", new BigInteger(1, digest));
	}
	
	/*
	 *	@return an estimation of the section architecture XLEN value (32 or 64) or -1 if the architecture
	 *	can't be safely estimated
	 */
	public final int detectXlen() {
		
		// Stopping 4 bytes short keeps every read inside the array; data under 4 bytes skips the
		// loop and yields -1. Only the first 1024 bytes are sampled.
		int rv32 = 0, rv64 = 0, limit = Math.min(1024, data.length - 4);
		
		for (int cur = 0; cur < limit; cur += 2) {
			
			// Instruction parcels are little-endian 16-bit values.
			int iword = ((data[cur + 1] & 0xff) << 8) | (data[cur] & 0xff);
			
			// Low bits 11 mark a 32-bit instruction; any other value is a 16-bit compressed one.
			switch (iword & 3) {
				case 3:
				
					// Matches funct3 plus opcode: word load and store vote 32, doubleword load and
					// store and unsigned word load vote 64.
					switch (iword & 0x707f) {
						case 0x2003:
						case 0x2023:
							rv32 += 1;
						break;
						case 0x3003:
						case 0x3023:
						case 0x6003:
							rv64 += 1;
						break;
					}
				
					switch (iword & 0xfe00007f) {
						case 0x3b:			
						case 0x4000003b:	
							rv64 += 1;
						break;
					}
				
					// Together with the loop step this skips the second parcel of the 32-bit
					// instruction.
					cur += 2;
				break;
				
				default:
				
					// Compressed quadrant plus funct3 picks opcodes whose meaning or presence
					// depends on XLEN.
					switch (iword & 0xe003) {
						case 0x2001:
						case 0x4000:
						case 0x4002:
						case 0xc000:
						case 0xc002:
							rv32 += 1;
						break;
						case 0x6000:
						case 0x6002:
						case 0xe000:
						case 0xe002:
							rv64 += 1;
						break;
					}
			
					// Compressed word add and subtract forms exist only on 64-bit.
					switch (iword & 0xfc63) {
						case 0x9c01:
						case 0x9c21:
							rv64 += 1;
						break;
					}
			
				break;
			} 	
		}
	
		Log.debug(">>> rv32=%d rv64=%d \n", rv32, rv64);
		
		// A tie, including no matches at all, gives -1.
		if (rv64 > 0 && rv64 > rv32) return 64;
		else if (rv32 > 0 && rv32 > rv64) return 32;
		else return -1;
	}
	
}
