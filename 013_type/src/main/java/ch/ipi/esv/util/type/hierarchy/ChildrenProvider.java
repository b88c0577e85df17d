/*
 * Exposes an object's children as a non-null iterable C of T elements.
 */
package ch.ipi.esv.util.type.hierarchy;

import javax.annotation.Nonnull;

public interface ChildrenProvider<T, C extends Iterable<T>>
{
	@Nonnull
	public abstract C getChildren();
}
