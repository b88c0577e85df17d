/*
 * Exposes an object's non-null parent; Hierarchies follows these links to list ancestors.
 */
package ch.ipi.esv.util.type.hierarchy;

import javax.annotation.Nonnull;

public interface ParentProvider<T>
{
	@Nonnull
	public abstract T getParent();
}
