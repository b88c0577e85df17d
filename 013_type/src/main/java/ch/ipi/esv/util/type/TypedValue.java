package ch.ipi.esv.util.type;

import javax.annotation.Nonnull;

/**
 * Typed object's value for specific generic typed value for entity values.
 *
 * @param <T>
 *          value type
 * @param <V>
 *          value's typed value, e.g. <tt>Date</tt>, <tt>Long</tt>, <tt>Boolean</tt>
 */
public interface TypedValue<T, V> extends ValueHolder<V>, Typed<T>
{
	/**
	 * @return the value of the typed object
	 */
	@Nonnull
	V getValue();
}
