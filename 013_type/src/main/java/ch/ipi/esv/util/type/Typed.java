package ch.ipi.esv.util.type;

import javax.annotation.Nonnull;

/**
 * Objects with a type of kind T. getType must never return null.
 */
public interface Typed<T>
{
	/**
	 * @return the type of the object, must not be <tt>null</tt>
	 */
	@Nonnull
	T getType();
}
