package ch.ipi.esv.util.global.database.constants;

import com.google.common.primitives.Ints;

/**
 * MAXIMUM is Integer.MAX_VALUE (2147483647), which has ten digits and therefore sets
 * MAXIMUM_LENGTH to 10. Both checkedCast calls always succeed.
 */
public interface IDConstants
{
	/**
	 * Minimal number of digits for identificational IDs.
	 */
	int MINIMUM_LENGTH = 1;
	/**
	 * Minimal allowed value for identificational IDs.
	 */
	long MINIMUM = 1;
	/**
	 * Minimal allowed value for identificational IDs.
	 */
	int MINIMUM_INT = Ints.checkedCast(MINIMUM);
	/**
	 * Maximal number of digits for identificational IDs.
	 */
	int MAXIMUM_LENGTH = 10;
	/**
	 * Maximal allowed value for identificational IDs.
	 */
	long MAXIMUM = Integer.MAX_VALUE;
	/**
	 * Maximal allowed value for identificational IDs.
	 */
	int MAXIMUM_INT = Ints.checkedCast(MAXIMUM);
}
