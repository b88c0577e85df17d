/*
 * Declares a keyed store that is also a ValueHolder: it lists keys, reads a value per key, which
 * may be null, and sets values singly or from a map.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.ValueHolder;

import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Mapping<K, V> extends ValueHolder<V> {

	@Nonnull
	public Set<K> getKeys();

	@CheckForNull
	public V getValue(K key);

	public void setValue(K key, @Nullable V value);

	public void setValues(Map<? extends K, ? extends V> mapping);
}
