/**
 * Logging verbosity levels, declared from quietest to loudest; Log compares their ordinals.
 */
public enum LogLevel {
	OFF, ERROR, WARNING, INFO, DEBUG, ALL;
}
