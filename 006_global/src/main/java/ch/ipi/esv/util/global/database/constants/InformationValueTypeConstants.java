package ch.ipi.esv.util.global.database.constants;

/**
 * Constant definitions for text lengths and similar for all columns of table INF_INFORMATION_VALUE in
 * database.
 *
 *
 */
public interface InformationValueTypeConstants
{

	/**
	 * Minimal number of character for all columns of type.
	 */
	int TYPE_MINIMUM_LENGTH = 11;
	/**
	 * Maximal number of characters for all columns of type.
	 */
	int TYPE_MAXIMUM_LENGTH = 50;
}
