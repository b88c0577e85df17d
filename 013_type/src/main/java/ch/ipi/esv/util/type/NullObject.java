package ch.ipi.esv.util.type;

/**
 * A NullObject is a special value that behaves like a <tt>null</tt> value if read, but is not <tt>null</tt> and can be
 * stored instead of <tt>null</tt>. When retrieving values from NullObjects, these objects return <tt>true</tt> for
 * <tt>isNull()</tt>.
 *
 * Optionally these objects return <tt>null</tt> for getters of possible subobjects, so that they can be treated
 * transparently as if they were <tt>null</tt>.
 *
 * Note that these objects are abstractions for practical DB usage problems. If the under laying entity class supports
 * <tt>null</tt> values, these properties should be stored as <tt>null</tt>.
 */
public interface NullObject
{
	/**
	 * Message key for displaying a null-object value. The constants below are upper bounds: 99 and
	 * 999 are the largest two- and three-digit values, and "zzz" is the greatest
	 * three-lowercase-letter string.
	 */
	String NULL_OBJECT_I18N_KEY = "esv.field.generic.null.value";

	/**
	 * Predefined domain value maximum for two digits in string format <tt>long</tt> value usage.
	 *
	 * @see #DOMAIN_VALUE_THREE_LOWERCASE_CHARACTERS
	 */
	Integer DOMAIN_VALUE_TWO_DIGITS = 99;

	/**
	 * Predefined domain value maximum for three digits in string format <tt>long</tt> value usage.
	 *
	 * @see #DOMAIN_VALUE_THREE_LOWERCASE_CHARACTERS
	 */
	Integer DOMAIN_VALUE_THREE_DIGITS = 999;

	/**
	 * Predefined domain value maximum for lower case characters in string format sortable usage.
	 *
	 * @see #DOMAIN_VALUE_THREE_DIGITS
	 */
	String DOMAIN_VALUE_THREE_LOWERCASE_CHARACTERS = "zzz";

	/**
	 * @return <tt>true</tt> if the null object represents a <tt>null</tt> value
	 */
	boolean isNull();
}
