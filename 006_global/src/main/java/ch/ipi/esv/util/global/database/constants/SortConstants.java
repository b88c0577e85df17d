package ch.ipi.esv.util.global.database.constants;

/**
 * The maximum of 99999999 is the largest value with LENGTH digits.
 */
public interface SortConstants
{
	/**
	 * Minimal value for sorts.
	 */
	int MINIMUM = 0;
	/**
	 * Maximal value for sorts.
	 */
	int MAXIMUM = 99999999;
	/**
	 * Maximal 2 digits value for sorts.
	 */
	int MAXIMUM_2_DIGITS = 99;
	/**
	 * Number of digits for sorts.
	 */
	int LENGTH = 8;
}
