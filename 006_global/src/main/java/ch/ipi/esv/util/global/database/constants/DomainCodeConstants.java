package ch.ipi.esv.util.global.database.constants;

/**
 * The maximum of 999 has three digits, which matches MAXIMUM_LENGTH.
 */
public interface DomainCodeConstants
{
	/**
	 * Minimal value for domain codes.
	 */
	int MINIMUM = 1;
	/**
	 * Maximal value for domain codes.
	 */
	int MAXIMUM = 999;
	/**
	 * Minimal number of digits for domain codes.
	 */
	int MINIMUM_LENGTH = 1;
	/**
	 * Maximal number of digits for domain codes.
	 */
	int MAXIMUM_LENGTH = 3;
}
