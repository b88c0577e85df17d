/*
 * Lets an object be given its parent, the setter side of ParentProvider.
 */
package ch.ipi.esv.util.type.hierarchy;

public interface ParentReceiver<T>
{
	public abstract void setParent( T parent );
}
