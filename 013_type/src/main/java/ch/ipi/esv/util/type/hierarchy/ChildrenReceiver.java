/*
 * Lets an object be handed its children as one iterable C of T elements.
 */
package ch.ipi.esv.util.type.hierarchy;

public interface ChildrenReceiver<T, C extends Iterable<T>>
{
	public abstract void setChildren( C children );
}
