/*
 * Adapts a Guava ListMultimap to the JAX-RS MultivaluedMap and to Mapping, keeping all values in
 * one backing multimap. The java.util.Map side is a live view of that multimap, so changes through
 * either side appear in the other; the view is not serialized and is rebuilt from the backing
 * after deserialization. copyOf builds an immutable backing, so mutating calls on such an instance
 * fail, while create and mutableCopyOf give changeable ones and wrap uses the given multimap
 * without copying.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MultivaluedMap;

public class MultivaluedWebMapping<K, V> extends ForwardingMap<K, List<V>> implements MultivaluedMap<K, V>,
		Mapping<K, List<V>>, Serializable {

	private static final long serialVersionUID = 1245047267L;

	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "serializable implementations must be used")
	private final ListMultimap<K, V> backing;
	private transient Map<K, List<V>> delegate;

	protected MultivaluedWebMapping(final ListMultimap<K, V> backing) {
		this.backing = backing;
		this.delegate = Multimaps.asMap(backing);
	}

	private void readObject(final ObjectInputStream in) throws IOException,
	ClassNotFoundException {

		in.defaultReadObject();

		// Must follow defaultReadObject, which restores backing; without it delegate would stay
		// null after deserialization and the forwarded Map calls would fail.
		this.delegate = Multimaps.asMap(this.backing);
	}

	@Nonnull
	public static <K, V> MultivaluedWebMapping<K, V> create(final int expectedKeys, final int expectedValuesPerKey) {
		return wrap(ArrayListMultimap.<K, V> create(expectedKeys, expectedValuesPerKey));
	}

	@Nonnull
	public static <K, V> MultivaluedWebMapping<K, V> wrap(final ListMultimap<K, V> m) {
		return new MultivaluedWebMapping<>(m);
	}

	@Nonnull
	public static <K, V> MultivaluedWebMapping<K, V> copyOf(final Multimap<? extends K, ? extends V> multimap) {
		return wrap(ImmutableListMultimap.copyOf(multimap));
	}

	@Nonnull
	public static <K, V> MultivaluedWebMapping<K, V> copyOf(final MultivaluedMap<? extends K, ? extends V> map) {

		if (map instanceof MultivaluedWebMapping<?, ?>) {
			// Copies the backing multimap directly instead of walking entries.
			return copyOf(Casting.<MultivaluedWebMapping<K, V>> cast(map).backing);
		}
		else {

			final ImmutableListMultimap.Builder<K, V> m = ImmutableListMultimap.builder();

			for (final Entry<K, List<V>> e : Casting.<Set<Entry<K, List<V>>>> cast(map.entrySet())) {
				m.putAll(e.getKey(), e.getValue());
			}

			return wrap(m.build());
		}
	}

	@Nonnull
	public static <K, V> MultivaluedWebMapping<K, V> mutableCopyOf(final Multimap<? extends K, ? extends V> multimap) {
		return wrap(ArrayListMultimap.create(multimap));
	}

	@Nonnull
	public static <K, V> MultivaluedWebMapping<K, V> mutableCopyOf(final MultivaluedMap<? extends K, ? extends V> map) {

		if (map instanceof MultivaluedWebMapping<?, ?>) {
			return mutableCopyOf(Casting.<MultivaluedWebMapping<K, V>> cast(map).backing);
		}
		else {

			// A linked multimap keeps keys and values in the order the source map's entries are
			// iterated.
			final ListMultimap<K, V> multimap = LinkedListMultimap.create(map.size());

			for (final Entry<K, List<V>> e : Casting.<Set<Entry<K, List<V>>>> cast(map.entrySet())) {
				multimap.putAll(e.getKey(), e.getValue());
			}

			return wrap(multimap);
		}
	}

	@Override
	protected Map<K, List<V>> delegate() {
		return this.delegate;
	}

	@Nonnull
	public ListMultimap<K, V> asMultimap() {
		return this.backing;
	}

	@Override
	public V getFirst(final K key) {
		// Returns null when the key has no values.
		return Iterables.getFirst(this.backing.get(key), null);
	}

	@Override
	public void add(final K key, final V value) {
		this.backing.put(key, value);
	}

	@Override
	public void putSingle(final K key, final V value) {
		this.backing.replaceValues(key, Collections.singletonList(value));
	}

	@Override
	public Set<K> getKeys() {
		return this.backing.keySet();
	}

	@Override
	public List<V> getValue(final K key) {
		// The multimap's get never returns null but an empty list for an absent key, so
		// containsKey decides whether null is returned instead.
		return this.backing.containsKey(key) ? this.backing.get(key) : null;
	}

	@Override
	public void setValue(final K key, final List<V> value) {

		// A null list removes the key with all its values; a non-null one replaces the current
		// values, so an empty one also drops the key.
		if (value == null) {
			this.backing.removeAll(key);
		}
		else {
			this.backing.replaceValues(key, value);
		}
	}

	@Override
	public void setValues(final Map<? extends K, ? extends List<V>> mapping) {

		for (final Entry<K, List<V>> e : Casting.<Set<Entry<K, List<V>>>> cast(mapping.entrySet())) {
			setValue(e.getKey(), e.getValue());
		}
	}

	@Override
	@SafeVarargs
	public final void addAll(final K key, final V... newValues) {
		this.backing.putAll(key, Arrays.asList(newValues));
	}

	@Override
	public void addAll(final K key, final List<V> valueList) {
		this.backing.putAll(key, valueList);
	}

	@Override
	public void addFirst(final K key, final V value) {
		// Inserts through the multimap's live list for the key, so the value becomes the key's
		// first and the key is added if it was absent.
		this.backing.get(key).add(0, value);
	}

	@Override
	public boolean equalsIgnoreValueOrder(final MultivaluedMap<K, V> otherMap) {
		if (!getKeys().equals(otherMap.keySet())) {
			return false;
		}
		for (final K key : getKeys()) {
			// Values are compared as multisets, so order is ignored but counts matter: a, b, a
			// equals b, a, a, while a, b differs from a, b, b.
			if (!HashMultiset.create(this.backing.get(key)).equals(HashMultiset.create(otherMap.get(key)))) {
				return false;
			}
		}
		return true;
	}
}
