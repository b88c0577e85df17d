/*
 * Marker type with no methods for holders of a V value.
 */
package ch.ipi.esv.util.type;

public interface ValueHolder<V>
{
}
