/*
 * Lets an object be given its parent's name as a value of type N.
 */
package ch.ipi.esv.util.type.hierarchy;

public interface ParentNameReceiver<N>
{
	public abstract void setParentName( N parentName );
}
