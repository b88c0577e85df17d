package ch.ipi.esv.util.global.database.constants;

import com.google.common.primitives.Ints;

/**
 * MAXIMUM is Integer.MAX_VALUE, which has ten digits. Both int casts always succeed.
 */
public interface VersionConstants
{
	/**
	 * Minimal number of digits for versions.
	 */
	int MINIMUM_LENGTH = 1;
	/**
	 * Minimal allowed value for versions.
	 */
	long MINIMUM = 1;
	/**
	 * Minimal allowed value for versions.
	 */
	int MINIMUM_INT = Ints.checkedCast(MINIMUM);
	/**
	 * Maximal number of digits for versions.
	 */
	int MAXIMUM_LENGTH = 10;
	/**
	 * Maximal allowed value for versions.
	 */
	long MAXIMUM = Integer.MAX_VALUE;
	/**
	 * Maximal allowed value for versions.
	 */
	int MAXIMUM_INT = Ints.checkedCast(MAXIMUM);
}
