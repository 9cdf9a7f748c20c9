/*
 * Parses the command-line arguments into static settings, which the rest of the program reads
 * through static getters. parse walks the arguments from left to right. It sends value-taking
 * options through getOptionValue, stores what it finds in the static fields, and collects every
 * other argument that does not start with a dash as an input file. Help, usage and version print
 * text and end the process with status 0. A bad option, a missing option value or no input files
 * prints a hint and ends it with status 1. Call parse before any getter, since until then the
 * getters return the defaults.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CommandLineOptions {
    /**
     * Stays null unless a kernel option is given, so callers must allow for null.
     */
    private static String kernelFile = null;
    private static String outputFile = "multizone.hex";
    /**
     * With auto, neither isRv32 nor isRv64 is true; only an rv32 or rv64 value from the arch
     * option changes it.
     */
    private static XlenMode arch = XlenMode.auto;
    private static boolean verbose = false;
    private static boolean quiet = false;

    /**
     * Filled only by parse, which appends, so a second parse call adds its files to the ones
     * already kept.
     */
    private static final List<String> inputFiles = new ArrayList<>();

    public static void parse(String[] args) {

        List<String> files = new ArrayList<>();

        for (int i = 0; i < args.length; i++) {

            String arg;

            // The assignment inside the condition sets arg for every later branch of this chain,
            // and the value-taking options are tested first so both the "--name=value" and "--name
            // value" forms reach them.
            if (((arg = args[i]).startsWith("--config=") || arg.startsWith("-c=") ||
                    arg.equals("--config") || arg.equals("-c"))) {

                // The config file value is consumed but not stored
                getOptionValue(args, i);
                // Without '=', or with a trailing '=', the value was the following argument, so
                // step over it to avoid reading it as an input file.
                if (!arg.contains("=") || arg.endsWith("=")) i++;
            }
            else if ((arg.startsWith("--kernel") || arg.startsWith("-k") ||
                    arg.equals("--kernel") || arg.equals("-k"))) {

                // This repeats the test in getOptionValue, so the skip matches where the value was
                // read: "-o out.hex" steps over out.hex, while "-o=out.hex" steps over nothing.
                kernelFile = getOptionValue(args, i);
                if (!arg.contains("=") || arg.endsWith("=")) i++;
            }
            else if ((arg.startsWith("--output") || arg.startsWith("-o") ||
                    arg.equals("--output") || arg.equals("-o"))){

                outputFile = getOptionValue(args, i);
                if (!arg.contains("=") || arg.endsWith("=")) i++;
            }
            else if ((arg.startsWith("--arch") || arg.startsWith("-a") ||
                    arg.equals("--arch") || arg.equals("-a"))) {

                String value = getOptionValue(args, i);
                if (!arg.contains("=") || arg.endsWith("=")) i++;

                // Only the exact strings rv32 and rv64 pass; "--arch=rv64" sets rv64, while
                // "--arch=auto" or "--arch=RV32" ends the run with status 1.
                if (value.equals(XlenMode.rv32.toString()) || value.equals(XlenMode.rv64.toString())) {
                    arch = XlenMode.valueOf(value);
                } else {
                    System.out.println("acme-conf: invalid option value '" + arg + "'");
                    System.out.println("Try 'java -jar multizone.jar --help' or 'java -jar multizone.jar --usage' for more information.");
                    System.exit(1);
                }
            }
            else if (arg.equals("--quiet") || arg.equals("-q")) {
                quiet = true;
            }

            else if (arg.equals("--verbose") || arg.equals("-v")) {
                verbose = true;
            }
            else if (arg.equals("--help") || arg.equals("-?")) {
                System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
                System.out.println("Acme MultiZone(TM) Configurator");
                System.out.println();
                System.out.println(" -c, --config=file.cfg      Config file. Default: multizone.cfg");
                System.out.println(" -o, --output=file.hex      Output file. Default: multizone.hex");
                System.out.println(" -a, --arch={rv32|rv64}     Architecture. Default: autodetect");
                System.out.println(" -q, --quiet                Don't produce any output");
                System.out.println(" -v, --verbose              Produce verbose output");
                System.out.println(" -?, --help                 Give this help list");
                System.out.println("     --usage                Give a short usage message");
                System.out.println(" -V, --version              Print program version");
                System.out.println();
                System.out.println("Example: java -jar multizone.jar zone1.hex zone2.hex zone3.hex -o multizone.hex");
                System.out.println("Report bugs to <bug@acme.example>.");
                // Help ends the run at once, so later arguments, including the check for input
                // files, are never examined.
                System.exit(0);
            }
            else if (arg.equals("--usage")) {
                System.out.println("Usage: java -jar multizone.jar [-qv?V] [-c file.cfg] [-o file.hex] [-a={rv32|rv64}] [--config=file.cfg]");
                System.out.println("       [--output=file.hex] [--arch={rv32|rv64}] [--quiet] [--verbose] [--help] [--usage]");
                System.out.println("       [--version] file.hex... [-o file.hex]");
                System.exit(0);
            }
            else if (arg.equals("--version") || arg.equals("-V")) {
                System.out.println("multizone.jar 0.1.0");
                System.exit(0);
            }
            else if (arg.startsWith("-")) {
                System.out.println("multizone.jar: unrecognized option '" + arg + "'");
                System.out.println("Try 'java -jar multizone.jar --help' or 'java -jar multizone.jar --usage' for more information.");
                System.exit(1);
            }
            else {
                files.add(arg);
            }
        }

        // Files are copied only after all arguments are read, so "a.hex -o out.hex" and "-o
        // out.hex a.hex" give the same result.
        if (files.size() > 0) {
            for (String file : files) {
                inputFiles.add(file);
            }
        }
        else {
            System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
            System.out.println("Try 'java -jar multizone.jar --help' or 'java -jar multizone.jar --usage' for more information.");
            System.exit(1);
        }
    }

    public static String getKernelFile() {
        return kernelFile;
    }

    public static String getOutputFile() {
        return outputFile;
    }

    public static boolean isRv32() {
        return arch == XlenMode.rv32;
    }

    public static boolean isRv64() {
        return arch == XlenMode.rv64;
    }

    public static boolean isQuiet() {
        return quiet;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static List<String> getInputFiles() {
        // Callers get a read-only view, so the list changes only through parse.
        return Collections.unmodifiableList(inputFiles);
    }

    /**
     * Takes the text after the first '=' when that text is non-empty, otherwise the next argument;
     * "-o=a=b" gives "a=b" and "-o x" gives "x". When neither exists the process ends with status
     * 1, so a caller never receives null.
     */
    private static String getOptionValue(String[] args, int index) {

        String arg = args[index];
        String value = null;

        if (arg.contains("=") && !arg.endsWith("=")) {
            value = arg.substring(arg.indexOf('=')+1);
        }
        else if (index < args.length-1) {
            // Only the local index moves. Each caller advances its own loop counter when the
            // value came from the next argument.
            value = args[++index];
        }

        if (value == null) {
            System.out.println("multizone.jar: option requires an argument '" + arg + "'");
            System.out.println("Try 'java -jar multizone.jar --help' or 'java -jar multizone.jar --usage' for more information.");
            System.exit(1);
        }

        return value;
    }
}
