/*
 *	A general purpose Log.
 */
public final class Log {

	/**
	 * Starts at OFF, so nothing prints until setLevel is called.
	 */
	private static LogLevel level = LogLevel.OFF;
	
	public static void setLevel(LogLevel level) {
		Log.level = level;
	}
	
	public static void error(String format, Object... args) {
		log(LogLevel.ERROR, format, args);
	}
	
	public static void info(String format, Object... args) {
		log(LogLevel.INFO, format, args);
	}

	public static void debug(String format, Object... args) {
		log(LogLevel.DEBUG, format, args);
	}
	
	private static void log(LogLevel msgLevel, String format, Object... args) {
		// A message prints when the configured level's ordinal is at least its own; with ERROR
		// set, INFO and DEBUG stay silent.
		if (level.ordinal() >= msgLevel.ordinal()) {
			switch (msgLevel) {
				case ERROR:
					format = "Error: " + format;
				break;
				case WARNING:
					format = "Warning: " + format;
				break;
			}
			System.out.printf(format, args);
		}
	}	
}
