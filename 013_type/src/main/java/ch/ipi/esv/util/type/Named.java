package ch.ipi.esv.util.type;

import javax.annotation.Nonnull;

/**
 * Entity with a name of type N. getName must never return null.
 */
public interface Named<N>
{
	/**
	 * @return the entity's name, must not be <tt>null</tt>
	 */
	@Nonnull
	N getName();
}
