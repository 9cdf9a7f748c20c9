/*
 * Builds one output hex file from several input hex files and a loader. Each input file is loaded
 * and its sections are collected in order; a loader hex is then chosen, from the command line or
 * from the architecture detected in the first input section, and its first section is put at the
 * front. The combined list is written with save, so the loader's entry point becomes the output's
 * start address, and the elapsed time is printed.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Main {
	
	/*
	 *	Configure the application.
	 *
	 *	@param args application command line options
	 */
	public static void main(String[] args) {
	
		long startTime = System.currentTimeMillis();
	
		CommandLineOptions.parse(args);

		// Verbose wins over quiet; quiet keeps only errors, which hides the INFO banner and the
		// section listing.
		Log.setLevel(CommandLineOptions.isVerbose() ? LogLevel.ALL : (CommandLineOptions.isQuiet() ? LogLevel.ERROR : LogLevel.INFO));
	
		Log.info("======================================================================\n");
		Log.info("      \t       Northwind MultiZone(TM) Configurator v.0.1.0          \n");
		Log.info("    Copyright (C) 2018 Northwind Labs. All Rights Reserved     \n");
		Log.info("======================================================================\n");
		Log.info("This version of MultiZone(TM) is meant for evaluation purposes only.  \n");
		Log.info("As such, use of this software is governed by your Evaluation License. \n");
		Log.info("There may be other functional limitations as described in the         \n");
		Log.info("evaluation kit documentation. The full version of the software does   \n");
		Log.info("not have these restrictions.                                          \n");
		Log.info("======================================================================\n");
		
		for (String name : CommandLineOptions.getInputFiles())
			Log.debug("input file: %s \n", name);	
		Log.debug("output file: %s \n", CommandLineOptions.getOutputFile());	
		
		if (CommandLineOptions.getKernelFile() != null)
			Log.debug("kernel file: %s \n", CommandLineOptions.getKernelFile());	
						
		List<Section> appData = new ArrayList<>();

		for (int i = 0; i < CommandLineOptions.getInputFiles().size(); i++) {
				
			String path = CommandLineOptions.getInputFiles().get(i);

			Log.debug("reading %s \n", path);
				
			HexFile hFile = new HexFile(path);
				
			hFile.load();

			for (int j = 0; j < hFile.getSections().size(); j++) {
				Section section = hFile.getSections().get(j);
				// Zones are numbered from 1, one per input file, and sections from 0 within each
				// file.
				Log.info("Zone %d : section %d address 0x%08x size 0x%08x \n", i + 1, j, section.address, section.data.length);
				appData.add(section);
			}
														
		}
		
		/* 
		 * 	Guess the architecture from the first application section, used to pick
		 * 	the loader when none is given.
		 */
		int xlen = appData.get(0).detectXlen();

		String loader; 		
		
		// An explicit kernel file wins, then the rv32 or rv64 flag, then the detected width; when
		// detection returns -1 the 32-bit resource is used.
		if (CommandLineOptions.getKernelFile() != null)
			loader = CommandLineOptions.getKernelFile();
		else
			if (CommandLineOptions.isRv32())
				loader = "jar:HpP3pB2d.cer";
			else
				if (CommandLineOptions.isRv64())
					loader = "jar:vX6fT4hc.cer";
				else
					if (xlen == 32)
						loader = "jar:HpP3pB2d.cer";
					else if (xlen == 64)
						loader = "jar:vX6fT4hc.cer";
					else
						loader = "jar:HpP3pB2d.cer";
		
		if (!loader.startsWith("jar:"))
			Log.debug("reading %s \n", loader);	
		
		HexFile hFile = new HexFile(loader);
				
		hFile.load();
		
		Section loaderSection = hFile.getSections().get(0);
		
		// Only a loader read from a file gets the SHA-256 signature written into its data;
		// packaged resources are used as they are.
		if (!loader.startsWith("jar:"))
			loaderSection.embedSignature();
		
		Log.info("Loader : section %d address 0x%08x size 0x%08x \n", 0, loaderSection.address, loaderSection.data.length);
		
		// Placing the loader first makes its entry point the one save writes.
		appData.add(0, loaderSection);
		
		/*
		 * 	Serialize result
		 */	

		Log.debug("writing %s \n", CommandLineOptions.getOutputFile());	

		hFile = new HexFile(CommandLineOptions.getOutputFile(), appData);
		
		hFile.save();
		
		long endTime = System.currentTimeMillis();
		
		String finishTime = new SimpleDateFormat("HH:mm:ss").format(endTime);
		// Printed with printf rather than Log, so it shows even in quiet mode.
		System.out.printf("\n%s Build Finished (took %dms) \n", finishTime, (endTime-startTime));
		
		System.exit(0);
	}
	
}
