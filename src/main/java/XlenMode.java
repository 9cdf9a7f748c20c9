/*
 *	Target architecture selection.
 */
enum XlenMode {
	/**
	 * Keep these names as they are; valueOf and name() use them verbatim.
	 */
	auto,
	rv32,
	rv64;	
}
