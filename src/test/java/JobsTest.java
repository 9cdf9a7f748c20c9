/*
 * Runs each job of Main in a child JVM and checks its exit status, its printed text and the HEX
 * files it writes. The temporary folder is the child's working directory. data copies resources
 * into that folder, so tests can pass bare file names. sections and records read the results back
 * from the same folder. Each run overwrites status and output, so checks must follow the run they
 * are meant to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 *	Each job of the program, run as users run it: Main in a child java process on the built classes.
 */
public class JobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Exit code of the most recent run.
	 */
	private int status;

	/**
	 * Merged stdout and stderr of the most recent run, decoded as UTF-8.
	 */
	private String output;

	private void run(String... args) throws Exception {
		// Uses the JVM that runs the tests and the classpath location that Main was loaded from.
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "Main"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets error messages be matched in output.
		Process process = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		status = process.waitFor();
	}

	/**
	 * Copies only when the file is absent, so repeated calls with one name don't fail on an
	 * existing file; returns the bare name for use as a relative argument.
	 */
	private String data(String name) throws Exception {
		File file = new File(dir.getRoot(), name);
		if (!file.exists())
			Files.copy(Path.of(getClass().getResource("/" + name).toURI()), file.toPath());
		return name;
	}

	private List<Section> sections(String name) {
		HexFile hexFile = new HexFile(new File(dir.getRoot(), name).getPath());
		hexFile.load();
		return hexFile.getSections();
	}

	private List<String> records(String name) throws Exception {
		return Files.readAllLines(new File(dir.getRoot(), name).toPath());
	}

	@Test
	public void combinesZonesWithTheDetectedLoader() throws Exception {
		// With no -o option the result goes to multizone.hex.
		run(data("zone64.hex"), data("zone32.hex"));

		assertEquals(output, 0, status);
		assertTrue(output.contains("Zone 1 : section 0 address 0x80020000 size 0x00000008"));
		assertTrue(output.contains("Zone 1 : section 1 address 0x80020100 size 0x00000004"));
		assertTrue(output.contains("Zone 2 : section 0 address 0x20010000 size 0x00000008"));
		assertTrue(output.contains("Loader : section 0 address 0x80000000 size 0x00000040"));
		List<Section> sections = sections("multizone.hex");
		assertEquals(4, sections.size());
		// The loader section comes first, then each zone's sections in argument order.
		long[] addresses = {0x80000000L, 0x80020000L, 0x80020100L, 0x20010000L};
		for (int i = 0; i < addresses.length; i++)
			assertEquals(addresses[i], sections.get(i).address);
		assertTrue(Arrays.equals(new byte[64], sections.get(0).data));
		// A start address record for 0x80000000; its checksum is 0x100 - (04+05+80) = 0x77.
		assertTrue(records("multizone.hex").contains(":040000058000000077"));
	}

	@Test
	public void archPicksTheLoaderAndRefusesOtherValues() throws Exception {
		// rv32 selects the 0x20000000 loader even for 64-bit zone data.
		run("-a", "rv32", data("zone64.hex"), "-o", "out.hex");
		assertEquals(output, 0, status);
		assertTrue(output.contains("Loader : section 0 address 0x20000000 size 0x00000040"));
		assertEquals(0x20000000L, sections("out.hex").get(0).address);

		// zone64.hex is already in the folder from the previous run.
		run("--arch=rv128", "zone64.hex");
		assertEquals(1, status);
		assertTrue(output.contains("invalid option value '--arch=rv128'"));
	}

	@Test
	public void kernelIsSignedAndWrittenFirst() throws Exception {
		run("-k", data("kernel.hex"), data("zone32.hex"), "--output", "out.hex");

		assertEquals(output, 0, status);
		assertTrue(output.contains("Loader : section 0 address 0x20000000 size 0x00000040"));
		Section kernel = sections("out.hex").get(0);
		assertEquals(0x20000000L, kernel.address);
		StringBuilder embedded = new StringBuilder();
		// Bytes 4 to 35 hold the 32-byte signature, shown here as 64 lowercase hex digits.
		for (int i = 4; i < 36; i++)
			embedded.append(String.format("%02x", kernel.data[i]));
		// This kernel's signature starts with a zero digit, which the printed value keeps.
		assertTrue(embedded.toString(), embedded.toString().startsWith("0"));
		// The signature must appear on a line of its own, followed by a space.
		assertTrue(output, output.contains("\n" + embedded + " \n"));
		// Checksum 0x100 - (04+05+20) = 0xD7 for start address 0x20000000.
		assertTrue(records("out.hex").contains(":0400000520000000D7"));
	}

	@Test
	public void verboseAddsDebugLinesAndQuietLeavesErrors() throws Exception {
		run("-v", data("zone32.hex"));
		assertEquals(output, 0, status);
		for (String line : new String[] {"input file: zone32.hex", "output file: multizone.hex", "reading zone32.hex",
				">>> rv32=1 rv64=0", "section start 0x20000000", "writing multizone.hex"})
			assertTrue(line, output.contains(line));

		run("--quiet", "zone32.hex");
		assertEquals(0, status);
		assertFalse(output, output.contains("Zone") || output.contains("Loader") || output.contains("==="));

		// Errors are still printed under --quiet.
		run("-q", "missing.hex");
		assertEquals(1, status);
		assertTrue(output.contains("Error: can't open missing.hex"));
	}

	@Test
	public void helpUsageAndVersionExitZero() throws Exception {
		// --help exits 0 even when it comes after an input file.
		run("zone.hex", "--help");
		assertEquals(0, status);
		assertTrue(output.startsWith("Usage: java -jar multizone.jar [OPTION...]"));
		run("--usage");
		assertEquals(0, status);
		assertTrue(output.startsWith("Usage: java -jar multizone.jar [-qv?V]"));
		run("-V");
		assertEquals(0, status);
		assertEquals("multizone.jar 0.1.0", output.trim());
	}

	@Test
	public void argumentErrorsExitOne() throws Exception {
		// Without an input file, the program prints usage and exits 1.
		run("-v");
		assertEquals(1, status);
		assertTrue(output.startsWith("Usage:"));
		run("--bogus", "zone.hex");
		assertEquals(1, status);
		assertTrue(output.contains("unrecognized option '--bogus'"));
		run("zone.hex", "-o");
		assertEquals(1, status);
		assertTrue(output.contains("option requires an argument '-o'"));

		// board.cfg is never created in the folder, yet the run exits 0.
		run("-c", "board.cfg", data("zone32.hex"), "-o", "out.hex");
		assertEquals(output, 0, status);
		assertTrue(new File(dir.getRoot(), "out.hex").exists());
	}

	@Test
	public void valueAfterTrailingEqualsIsNoInputFile() throws Exception {
		run("-v", "--output=", "o3.hex", data("zone32.hex"));
		assertEquals(output, 0, status);
		assertFalse(output.contains("input file: o3.hex"));
		// The output file is o3.hex rather than an input; get(1) is zone32's first section, after
		// the loader.
		assertEquals(0x20010000L, sections("o3.hex").get(1).address);
	}

	@Test
	public void fileErrorsExitOne() throws Exception {
		Files.writeString(dir.newFile("text.hex").toPath(), "not a hex record\n");
		// A type 02 record, which the program rejects.
		Files.writeString(dir.newFile("type02.hex").toPath(), ":020000022000DC\n");
		String[][] cases = {
				{"missing.hex", "Error: can't open missing.hex"},
				{"text.hex", "Error: invalid hex record"},
				{"type02.hex", "Error: invalid hex record type 02"},
				{data("zone32.hex"), "-o", "no/such/dir/out.hex", "Error: can't open no/such/dir/out.hex"}};
		for (String[] c : cases) {
			// Every element except the last is an argument; the last is the expected message.
			run(Arrays.copyOf(c, c.length - 1));
			assertEquals(output, 1, status);
			assertTrue(output, output.contains(c[c.length - 1]));
		}
	}
}
