/*
 * Reads and writes Intel hex text records and converts between them and in-memory Section objects.
 * A path beginning with "jar:" names a classpath resource whose bytes are read whole, bit-inverted
 * and kept in a rewindable in-memory stream; any other path is a file. load parses the records in
 * two passes, first sizing one section per run of contiguous data addresses and then filling their
 * byte arrays, while save writes the sections back as records. Errors are logged and end the
 * process.
 */
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Scanner;

/*
 * 	Intel hex format binary file.
 */
public final class HexFile {
                   
    /**
     * Null for a "jar:" path; otherwise the file that both load and save use.
     */
    private final File file;

    /**
     * The same list the caller passed in: load clears and refills it, and save writes it in order,
     * so the first element's entry point becomes the type 05 record.
     */
    private final List<Section> sections;
    
	/**
	 * Set only for "jar:" paths; after the constructor it is a ByteArrayInputStream, which load
	 * rewinds between its two passes.
	 */
	private InputStream stream;
    
	/*
	 *	Open a new hex file with the specified abstract path name.
	 *
	 *	@param path abstract path name
	 *	@throws NullPointerException if path is null
	 */
	public HexFile(String path) {
		this(path, new ArrayList<>());
	}


    /*
     *	Open a new hex file with the specified abstract path name and parsed data sections.
     *
     *	@param path abstract path name
     *	@throws NullPointerException if path is null
     */
    public HexFile(String path, List<Section> sections) {
        file = path.startsWith("jar:") ? null : new File(path);
        
        // The "jar:" prefix is stripped and the rest looked up with the class loader; for other
        // paths no stream is opened here.
        stream = path.startsWith("jar:") ? getClass().getClassLoader().getResourceAsStream(path.substring(4)) : null;
        
       	// A resource the class loader can't find leaves stream null and skips this block.
       	if (stream != null) {	
       		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int bytesRead;
			
			try {
				// Copies the whole resource into memory in 4096-byte chunks until read reports -1
				// at end of stream.
				while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
          	    	baos.write(buffer, 0, bytesRead);
            	}
				stream.close();
			} catch (IOException e) {
				Log.error("can't read %s \n", path);
				System.exit(1);	
			}
          
           final byte[] bytes = baos.toByteArray();
           // XOR with 0xFFFFFFFF flips all eight bits of each byte, for example 0x0F becomes 0xF0;
           // the flipped text is what load parses.
           for (int i = 0; i < bytes.length; i++)
           		bytes[i] = (byte)(bytes[i] ^ 0xFFFFFFFF);
           // A ByteArrayInputStream can be reset to its start, which load needs for its second
           // pass.
           stream = new ByteArrayInputStream(bytes);
        }
        
        // The list is kept, not copied, so load fills the caller's list and save writes whatever
        // the caller put in it.
        this.sections = sections;
    }


	/*
	 *	@return an unmodifiable list of data sections
	 */
	public final List<Section> getSections() {
		// Callers get a read-only view; the underlying list still changes when load runs again.
		return Collections.unmodifiableList(sections);
	}


	/*
	 * 	Load program data from the file. Errors are handled internally by
	 *	reporting to the standard output and by exiting the virtual machine.
	 */
	final void load() {

		// Clearing first means a repeated load replaces the sections instead of appending to them.
		sections.clear();
    
		Scanner scanner = null;

		try {
			scanner = (file != null ? new Scanner(file) : new Scanner(stream));

			// address and bytesRead describe the section being gathered; extendedLinearAddress
			// holds the upper 16 bits from the last type 04 record.
			long address = 0, extendedLinearAddress = 0;
			
			long entryPoint = 0;
			
			int bytesRead = 0;

			while (scanner.hasNextLine()) {

				String line = scanner.nextLine();
				
				// The shortest valid record, ":00000001FF", is 11 characters: colon, two-digit
				// count, four-digit address, two-digit type and two-digit checksum.
				if (line.length() < 11) {
					Log.error("invalid hex record \n");
					System.exit(1);
				}

				if (line.charAt(0) != ':') {
					Log.error("invalid hex record \n");
					System.exit(1);	
				}
                
                // Only the second digit of the two-digit record type, at index 8, picks the case.
                switch (line.charAt(8)) {
                
                	case '1':
                		// EOF	
                	break;
                	
                	case '0':
                	
                		// Fields are hex digits: byte count at 1-3, 16-bit address at 3-7, data
                		// from index 9.
                		long lowAddress = Long.parseLong(line.substring(3, 7), 16);
                		int dataLength = Integer.parseInt(line.substring(1, 3), 16);
                                                                
       					// After a type 04 record with 0x2000, a data record at 0x0100 gives linear
       					// address 0x20000100.
       					long linearAddress = extendedLinearAddress + lowAddress;
       										
						// A record that doesn't start exactly where the current section ends
						// closes that section, if it has bytes, and starts a new one at its own
						// address; only the size is known now, so the array stays zeroed until the
						// second pass. A 16-byte section at 0x1000 continues only with a record at
						// 0x1010.
						if (linearAddress != address + bytesRead) {
							
							if (bytesRead > 0)
                        		sections.add(new Section(this, address, new byte[bytesRead], entryPoint));
                        		
                        	address = linearAddress;
                        	bytesRead = 0;
                        
                        }
                        
                        // Sanity check for aliasing
                        if (linearAddress >= address && 
                        	linearAddress <= address + bytesRead - 1) {
                            Log.error("invalid address 0x%08x \n", linearAddress);
                            System.exit(1);	
                        }
                                        
                        // Only the length grows here; the bytes themselves are copied in the
                        // second pass.
                        bytesRead += dataLength;
                        
                        linearAddress += dataLength;

                        // Sanity check for aliasing
                        if (linearAddress >= address &&
                        	linearAddress <= address + bytesRead - 1) {
                            Log.error("invalid address 0x%08x \n", linearAddress);
                            System.exit(1);	
                        }
				                        
                	break;
                    
                	case '5':
                		// The 32-bit start address is stored with each section closed after this
                		// record; sections closed before it keep the earlier value, which starts
                		// at 0.
                		entryPoint = Long.parseLong(line.substring(9, 17), 16);
                		Log.debug("section start 0x%08x \n", entryPoint);
                	break;
                        
                	case '4':
                		// 0x2000 shifted left 16 gives 0x20000000, which is added to every later
                		// data record's address.
                		extendedLinearAddress = Long.parseLong(line.substring(9, 13), 16) << 16;
                	break;

                	default:
                		Log.error("invalid hex record type 0%c \n", line.charAt(8));
                		System.exit(1);	
   
                }
                
            }
			
			scanner.close();		

            // Rewinds the in-memory resource for the second pass; closing the Scanner above has no
            // effect on a ByteArrayInputStream.
            if (stream != null) {
            	try {
					stream.reset();
				} catch (IOException e) { 
					// Not resettable (ok)
				}
            }
            
            // The last section is still open when the lines run out, so it is added here.
            if (bytesRead > 0)
            	sections.add(new Section(this, address, new byte[bytesRead], entryPoint));
            	
			// The second pass reads the same records in the same order and fills the zeroed arrays
			// section by section.
			scanner = (file != null ? new Scanner(file) : new Scanner(stream));
            
            int bytesWritten = 0;
            
            ListIterator<Section> li = sections.listIterator();
            
            // With no data records the list is empty and next throws NoSuchElementException, which
            // leads to the read error below.
            Section section = li.next();
            
            while (scanner.hasNextLine()) {
            
            	String line = scanner.nextLine();

        		// Only data records carry bytes; every other record type is skipped in this pass.
        		if (line.charAt(8) == '0') {
        		
                	// A full section means this record starts the next section, matching where the
                	// first pass split them.
                	if (bytesWritten == section.data.length) {        	
                		section = li.next();
                		bytesWritten = 0;
                	}   	
            	
            		int dataLength = Integer.parseInt(line.substring(1, 3), 16);

            		// Each byte is two hex digits, so dataLength bytes span 2 * dataLength
            		// characters from index 9.
            		for (int i = 9; i < 9 + (dataLength << 1); i = i + 2)
                        	section.data[bytesWritten++] = (byte)Integer.parseInt(line.substring(i, i + 2), 16);
                   
            	}
            	
            }
            
       	    scanner.close();

		} catch (FileNotFoundException e) {
			Log.error("can't open %s \n", file.getPath());
			System.exit(1);	
			/*NOTREACHED*/
		} catch (NoSuchElementException e) {
			Log.error("can't read %s \n", file != null ? file.getPath() : "resource");
			System.exit(1);	
			/*NOTREACHED*/
		} finally {
			scanner.close();
		}

	}


	/*
	 * 	Save program data to the file. Errors are handled internally by
	 *	reporting to the standard output and by exiting the virtual machine.
	 */
	final void save() {

        BufferedWriter writer = null;
       	// Sized for the longest record: colon and eight header digits, 32 data bytes as 64 digits,
       	// then checksum and CRLF.
       	StringBuffer sb = new StringBuffer(9 + (32 << 1) + 4);

	    try {
        
    		writer = new BufferedWriter(new FileWriter(file));

            Iterator<Section> it = sections.iterator();

            while (it.hasNext()) {

                Section section = it.next();
                
            	int bytesWritten = 0;

                while (bytesWritten < section.data.length) {
                	long recordAddress = section.address + bytesWritten;
                	
                	// A type 04 record with the upper 16 address bits precedes each section's data
                	// and each 64 KiB boundary that the section crosses.
                	if (bytesWritten == 0 || (recordAddress & 0xFFFF) == 0) {
       					sb.setLength(0);
       					sb.append(":02000004");
       					// The short cast keeps the low 16 bits, and a negative short prints as its
       					// unsigned value, so 0x8000 shows as "8000".
       					sb.append(String.format("%04X", (short)(recordAddress >> 16)));
    					int checksum = checksum(sb);
        				// The byte cast keeps the low 8 bits of the negated sum, printed as two
        				// digits.
        				sb.append(String.format("%02X", (byte)checksum));
        				sb.append("\r\n");
        				writer.write(sb.toString());
                	}
                	
                	// At most 32 data bytes per record, none past the next 64 KiB boundary.
                	int bytes = (int)Math.min(Math.min(section.data.length - bytesWritten, 32), 0x10000 - (recordAddress & 0xFFFF));
                	sb.setLength(0);
                	sb.append(":");
                	sb.append(String.format("%02X", bytes));
                	// Only the low 16 address bits go in the record; the upper bits are in the
                	// preceding type 04 record.
                	sb.append(String.format("%04X", (short)recordAddress));
                	sb.append("00");
                	
                	for (int i = 0; i < bytes; i++)
                    	sb.append(String.format("%02X", section.data[bytesWritten++]));
                    
                	int checksum = checksum(sb);
                	
                	sb.append(String.format("%02X", (byte)checksum));
                	sb.append("\r\n");
               		writer.write(sb.toString());
                }
            }
            
       		sb.setLength(0);
       		sb.append(":04000005");
      		// The start address comes from the first section only, whatever the other sections
      		// hold.
      		sb.append(String.format("%08X", sections.get(0).entryPoint));
    		int checksum = checksum(sb);
        	sb.append(String.format("%02X", (byte)checksum));
        	sb.append("\r\n");
        	writer.write(sb.toString());
	  		// The end-of-file record is fixed: its one byte of value 0x01 negated gives checksum
	  		// 0xFF.
	  		writer.write(":00000001FF\r\n"); 
	  		// Closing flushes the buffer, so a full disk can first show up here.
	  		writer.close();
 
		} catch (FileNotFoundException e) {
			Log.error("can't open %s \n", file.getPath());
			System.exit(1);	
		} catch (IOException e) {
			Log.error("can't write %s \n", file.getPath());
			// A failed write removes the partial output before exiting.
			file.delete();
			System.exit(1);	
		} finally {
			try {
				writer.close();
			} catch (IOException e) { }
		}
	}
	
	/*
	 *	Utility function, calculates the checksum of a hex row
	 */
	private static int checksum(StringBuffer sb) {
		int checksum = 0;
		// Starting at index 1 skips the colon; each two-digit byte is summed, and this runs before
		// the checksum and line ending are appended.
		for (int j = 1; j < sb.length() - 1; j = j + 2)
			checksum += Integer.parseInt(sb.substring(j, j + 2), 16);
		// Two's-complement negation makes all the record's bytes plus the checksum sum to zero
		// modulo 256; for ":00000001" the sum 1 gives -1, printed as FF.
		checksum = ~checksum + 1;
		return checksum;
	}

}
