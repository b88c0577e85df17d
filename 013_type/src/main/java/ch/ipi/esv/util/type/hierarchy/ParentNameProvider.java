/*
 * Exposes the non-null name, of type N, of an object's parent.
 */
package ch.ipi.esv.util.type.hierarchy;

import javax.annotation.Nonnull;

public interface ParentNameProvider<N>
{
	@Nonnull
	public abstract N getParentName();
}
