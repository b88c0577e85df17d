/*
 * Implements a Map whose entries are spread over several backing maps, one per shard, where a
 * subclass's determineShard maps each key to its shard. Lookups compute the key's shard and search
 * a flat array of the sorted shards followed by their backings: linearly for up to 16 shards, by
 * binary search beyond that. A put creates a backing the first time its shard is used. Key, value
 * and entry views are built as snapshots and cached until the next put, putAll, remove or clear.
 * ClassShardedMap shards by key class with identity comparison and enum maps for enum classes.
 * EnumShardedMap groups every non-enum key under the null shard and serializes as key and value
 * arrays that are put again on reading.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.annotation.Constant;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

public abstract class ShardedMap<S, K, V> implements Map<K, V>, Serializable {
	private static final long serialVersionUID = -1152852246L;

	/**
	 * Only the initial capacity of the backing list; the list still grows past it.
	 */
	private static final int DEFAULT_EXPECTED_SHARDS = 4;

	// first element of a (shard, backing) pair
	private static final Function<Tuple2<?, ?>, Object> GET_SHARD = Fun.fn("ch.ipi.esv.util.type.tuple.Tuple2::getFirst");

	private static final Function<Tuple2<?, ?>, String> GET_SHARD_STR = Fun.compose(Fun.nullsafe(Fun.str()),
			GET_SHARD);

	/**
	 * Sorts pairs by the string form of GET_SHARD's result, with null strings last; this fixes the
	 * order in which entries(), keySet(), values() and toString() visit the shards.
	 */
	private static final Ordering<Tuple2<?, ?>> BACKING_ORDER = Ordering.natural().nullsLast().onResultOf(
			GET_SHARD_STR);

	// second element of a (shard, backing) pair
	private static final Function<Tuple2<?, ?>, Map<?, ?>> GET_BACKING = Fun.fn("ch.ipi.esv.util.type.tuple.Tuple2::getSecond");

	private static final Function<Map<?, ?>, Collection<?>> GET_VALS = Fun.fn("java.util.Map::values");

	private static final Function<Tuple2<?, ?>, Collection<?>> GET_BACKING_VALS = Fun.compose(GET_VALS, GET_BACKING);

	private static final Function<Map<?, ?>, Set<?>> GET_KEYS = Fun.fn("java.util.Map::keySet");

	private static final Function<Tuple2<?, ?>, Set<?>> GET_BACKING_KEYS = Fun.compose(GET_KEYS, GET_BACKING);

	private static final Function<Map<?, ?>, Set<Map.Entry<?, ?>>> GET_ENTRIES = Fun.fn("java.util.Map::entrySet");

	private static final Function<Tuple2<?, ?>, Set<Map.Entry<?, ?>>> GET_BACKING_ENTRIES = Fun.compose(GET_ENTRIES,
			GET_BACKING);

	/**
	 * Pairs of shard and backing, kept sorted by BACKING_ORDER; this is the only non-transient
	 * instance state, and the other fields are rebuilt from it.
	 */
	private final List<Tuple2<S, Map<K, V>>> backings;

	/**
	 * Lookup index of length 2 * numShards, with the shards sorted by getShardBackingOrder in the
	 * first half and the backing for the shard at index i at i + numShards; with three shards, the
	 * shard at 1 pairs with the backing at 4.
	 */
	private transient Object[] shardsAndBackings;

	/**
	 * Shard count at the last rebuild of shardsAndBackings; it must match backings.size(), or
	 * lookups read the wrong half of the array.
	 */
	private transient int numShards;

	/**
	 * Snapshot views are built on demand and reset to null by clearCaches on each mutating call;
	 * null means the view must be rebuilt.
	 */
	@CheckForNull
	private transient Set<K> cachedKeys;

	@CheckForNull
	private transient List<V> cachedValues;

	@CheckForNull
	private transient Set<Entry<K, V>> cachedEntries;

	protected ShardedMap() {
		this(DEFAULT_EXPECTED_SHARDS);
	}

	protected ShardedMap(int expectedShards) {
		super();
		this.backings = Lists.newArrayListWithCapacity(expectedShards);
		initTransients();
	}

	private void initTransients() {
		this.numShards = backings.size();
		this.shardsAndBackings = createShardsAndBackingsArray();
	}

	/**
	 * The transient index is not serialized, so it is rebuilt from the deserialized backings
	 * before any lookup; the caches start out null.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		initTransients();
	}

	private void clearCaches() {
		cachedKeys = null;
		cachedValues = null;
		cachedEntries = null;
	}

	/**
	 * Sums the entry hashes, as the Map contract requires, so the result matches the hashCode of
	 * any equal Map.
	 */
	@Override
	public int hashCode() {
		int h = 0;
		for (Entry<K, V> e : entries()) {
			h += e.hashCode();
		}
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		// Two sharded maps compare by their entry-set snapshots.
		if (o instanceof ShardedMap) {
			ShardedMap<S, K, V> sm = Casting.cast(o);
			return entrySet().equals(sm.entrySet());
		}

		if (!(o instanceof Map))
			return false;
		Map<K, V> m = Casting.cast(o);
		if (m.size() != size())
			return false;

		// For null values the key must also be present, because get returns null for a missing key
		// too; a map that rejects the key type or null keys makes equals return false instead of
		// throwing.
		try {
			Iterator<Map.Entry<K, V>> i = entries().iterator();
			while (i.hasNext()) {
				Map.Entry<K, V> e = i.next();
				K key = e.getKey();
				V value = e.getValue();
				if (value == null) {
					if (!((m.get(key) == null) && m.containsKey(key))) {
						return false;
					}
				}
				else {
					if (!value.equals(m.get(key))) {
						return false;
					}
				}
			}
		}
		catch (ClassCastException | NullPointerException unused) {
			assert unused != null;
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		Iterator<Entry<K, V>> i = entries().iterator();
		if (!i.hasNext())
			return "{}";
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		for (;;) {
			Map.Entry<K, V> e = i.next();
			K key = e.getKey();
			V value = e.getValue();
			// Self-references print as a marker, so a map that contains itself does not recurse
			// forever.
			sb.append(key == this ? "(this Map)" : key);
			sb.append('=');
			sb.append(value == this ? "(this Map)" : value);
			if (!i.hasNext())
				return sb.append('}').toString();
			sb.append(',').append(' ');
		}
	}

	@Override
	public void clear() {
		clearCaches();
		// Drops every shard and backing, not just their contents, so the next put recreates the
		// backings; the index is then rebuilt empty.
		backings.clear();
		this.numShards = backings.size();
		this.shardsAndBackings = createShardsAndBackingsArray();
	}

	@CheckForNull
	protected abstract S determineShard(Object key);

	@Nonnull
	protected abstract Ordering<S> getShardOrder();

	/**
	 * Default test for the linear search: two shards are equal when the shard order ranks them the
	 * same.
	 */
	protected boolean shardOrderEqual(S first, S second) {
		return getShardOrder().compare(first, second) == 0;
	}

	/**
	 * Orders pairs by shard under getShardOrder; the index array is sorted with it, so binary
	 * search with getShardOrder can find shards there.
	 */
	@Nonnull
	protected Ordering<Tuple2<S, Map<K, V>>> getShardBackingOrder() {

		@SuppressWarnings("rawtypes")
		Function getShard = GET_SHARD;

		// the backings hold Tuple2<S, Map<K, V>> instances
		Function<Tuple2<S, Map<K, V>>, S> getShard0 = Casting.cast(getShard);

		return getShardOrder().onResultOf(getShard0);
	}

	@Nonnull
	protected Map<K, V> createDefaultBacking() {
		return Maps.newLinkedHashMap();
	}

	@Nonnull
	protected Map<K, V> createBackingForShard(
			@SuppressWarnings("unused") S shard) {
		return createDefaultBacking();
	}

	@Nonnull
	protected Map<K, V> createBackingForNullShard() {
		return createDefaultBacking();
	}

	/**
	 * Returns the key's backing, creating and registering one when the key's shard has none yet.
	 */
	@Nonnull
	private Map<K, V> backing(K key) {
		Map<K, V> b = existingBacking(key);
		return b == null ? createBacking(key) : b;
	}

	/**
	 * Adds the pair, re-sorts the list and rebuilds the whole index, so the first use of a shard
	 * costs a sort and a rebuild; later puts to that shard find it in the index.
	 */
	@Nonnull
	private Map<K, V> createBacking(K key) {
		S shard = determineShard(key);
		Map<K, V> m = shard == null ? createBackingForNullShard() : createBackingForShard(shard);
		backings.add(Tuples.pair(shard, m));
		Collections.sort(backings, BACKING_ORDER);
		this.numShards = backings.size();
		this.shardsAndBackings = createShardsAndBackingsArray();
		return m;
	}

	@Nonnull
	private Object[] createShardsAndBackingsArray() {
		final int n = numShards;
		Object[] result = new Object[2 * n];
		int idx = 0;
		for (Tuple2<S, Map<K, V>> shardAndBacking : getShardBackingOrder().immutableSortedCopy(
				backings)) {
			result[idx] = shardAndBacking.getFirst(); // shard
			result[idx + n] = shardAndBacking.getSecond(); // backing
			++idx;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@CheckForNull
	private Map<K, V> existingBacking(Object key) {
		final int n = numShards;
		Object[] arr = shardsAndBackings;
		// findShard reads only the first n slots, which hold the shards; a negative result means
		// no backing exists yet.
		int s = findShard(n, (S[]) arr, key);
		return s < 0 ? null : (Map<K, V>) arr[s + n];
	}

	private int findShard(final int n, S[] shards, Object key) {
		S shard = determineShard(key);
		// Up to 16 shards are scanned with shardOrderEqual; with more, binarySearch returns a
		// negative index when the shard is absent.
		if (n <= LINEAR_SEARCH_THRESHOLD) {
			for (int idx = 0; idx < n; ++idx) {
				if (shardOrderEqual(shard, shards[idx])) {
					return idx;
				}
			}
			return -1;
		}
		else {
			return Arrays.binarySearch(shards, 0, n, shard, getShardOrder());
		}
	}

	private static final int LINEAR_SEARCH_THRESHOLD = 16;

	@Nonnull
	private List<Map<K, V>> existingBackings() {
		// the backings hold Tuple2<S, Map<K, V>> instances
		Function<Tuple2<S, Map<K, V>>, Map<K, V>> fn = Casting.cast(GET_BACKING);
		return transformBackings(fn);
	}

	@Nonnull
	private <T> List<T> transformBackings(Function<Tuple2<S, Map<K, V>>, T> fn) {
		// A live view over the backing list, so it includes shards added later.
		return Lists.transform(backings, fn);
	}

	@Override
	public int size() {
		// With an entry snapshot cached, its size is used; otherwise the sizes of the backings are
		// summed.
		Set<Entry<K, V>> cache = cachedEntries;
		if (cache != null)
			return cache.size();
		int s = 0;
		for (Map<K, V> b : existingBackings()) {
			s += b.size();
		}
		return s;
	}

	@Override
	public boolean isEmpty() {
		Set<Entry<K, V>> cache = cachedEntries;
		if (cache != null)
			return cache.isEmpty();
		for (Map<K, V> b : existingBackings()) {
			if (!b.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public V get(Object key) {
		// Without a backing this returns null and, unlike put, creates no backing.
		Map<K, V> b = existingBacking(key);
		return b == null ? null : b.get(key);
	}

	@Override
	public V put(K key, V value) {
		// Caches are cleared before the put so no snapshot outlives the change.
		clearCaches();
		return backing(key).put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		putEntries(m.entrySet());
	}

	@Nonnull
	protected ShardedMap<S, K, V> putEntries(
			Iterable<? extends Entry<? extends K, ? extends V>> entries) {
		// Empty input returns at once and keeps any cached views.
		if (Iterables.isEmpty(entries)) {
			return this;
		}
		clearCaches();
		for (Entry<? extends K, ? extends V> e : entries) {
			K key = e.getKey();
			backing(key).put(key, e.getValue());
		}
		clearCaches();
		return this;
	}

	@Nonnull
	private ShardedMap<S, K, V> putEntries(Object[] keys, Object[] vals) {
		// Mismatched lengths throw IllegalArgumentException before any entry is put; keys[i] is
		// paired with vals[i].
		Validate.isTrue(keys.length == vals.length, "keys and vals must be of same length");
		final int n = keys.length;
		clearCaches();
		for (int i = 0; i < n; ++i) {
			K key = Casting.cast(keys[i]);
			V val = Casting.cast(vals[i]);
			backing(key).put(key, val);
		}
		clearCaches();
		return this;
	}

	@Override
	public V remove(Object key) {
		// Caches are cleared even when the key is absent; a backing emptied by the removal stays
		// registered with its shard.
		clearCaches();

		Map<K, V> b = existingBacking(key);
		return b == null ? null : b.remove(key);
	}

	@Override
	public boolean containsKey(Object key) {
		Map<K, V> b = existingBacking(key);
		return b == null ? false : b.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Answers from the value snapshot, building it first if none is cached.
		return values().contains(value);
	}

	@Override
	public Set<K> keySet() {
		Set<K> cached = cachedKeys;
		return cached == null ? createKeySet() : cached;
	}

	@Nonnull
	private Set<K> createKeySet() {
		Function<Tuple2<S, Map<K, V>>, Set<K>> fn = Casting.cast(GET_BACKING_KEYS);

		cachedKeys = null;
		final IPISets.SafeSetBuilder<K> c = IPISets.safeSet();
		// Concatenates the backings' key sets in backing-list order; the result is cached until
		// the next mutation.
		c.addAll(Iterables.concat(transformBackings(fn)));
		Set<K> cache = c.build();
		cachedKeys = cache;
		return cache;
	}

	@Override
	public Collection<V> values() {
		List<V> cached = cachedValues;
		return cached == null ? createValueList() : cached;
	}

	@Nonnull
	private List<V> createValueList() {
		Function<Tuple2<S, Map<K, V>>, Collection<V>> fn = Casting.cast(GET_BACKING_VALS);

		cachedValues = null;
		final IPILists.SafeListBuilder<V> c = IPILists.safeList();

		// Concatenates the backings' value collections in backing-list order.
		c.addAll(Iterables.concat(transformBackings(fn)));
		List<V> cache = c.build();
		cachedValues = cache;
		return cache;
	}

	@Nonnull
	public Iterable<Entry<K, V>> entries() {
		Set<Map.Entry<K, V>> cached = cachedEntries;
		Function<Tuple2<S, Map<K, V>>, Set<Map.Entry<K, V>>> fn = Casting.cast(GET_BACKING_ENTRIES);
		// Without a snapshot this is a lazy concatenation of the backings' own entry sets, so it
		// reflects later changes to them.
		return cached == null ? Iterables.concat(transformBackings(fn)) : cached;
	}

	@Nonnull
	private Set<Map.Entry<K, V>> createEntrySet() {
		// Reset first so the entries() call below walks the backings instead of returning the old
		// snapshot.
		cachedEntries = null;
		final com.google.common.collect.ImmutableSet.Builder<Entry<K, V>> c = ImmutableSet
				.<Entry<K, V>> builder();
		for (Entry<K, V> e : entries()) {
			// Each entry is copied as an immutable entry, so the snapshot does not change with the
			// backings.
			c.add(Maps.immutableEntry(e.getKey(), e.getValue()));
		}
		Set<Map.Entry<K, V>> cache = c.build();
		cachedEntries = cache;
		return cache;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		Set<Map.Entry<K, V>> cached = cachedEntries;
		return cached == null ? createEntrySet() : cached;
	}

	/**
	 * Shards by the key's exact runtime class and compares classes by identity; a null key goes to
	 * the null shard.
	 */
	public static class ClassShardedMap<K, V> extends ShardedMap<Class<?>, K, V> {
		private static final long serialVersionUID = -1152852246L;

		/**
		 * Guava's arbitrary ordering is consistent only within one run; the index that depends on
		 * it is rebuilt after deserialization.
		 */
		private static final Ordering<Object> IDENTITY_SHARD_ORDER = Ordering.arbitrary().nullsLast();

		private static final Ordering<Tuple2<?, ?>> IDENTITY_SHARD_BACKING_ORDER = IDENTITY_SHARD_ORDER
				.onResultOf(GET_SHARD);

		@Override
		protected Map<K, V> createBackingForShard(Class<?> shard) {
			// A constant with its own class body has an anonymous subclass that is not itself an
			// enum class, so keys of that class get the default backing.
			if (!shard.isEnum()) {
				return createDefaultBacking();
			}
			@SuppressWarnings({
					"unchecked", "rawtypes" })
			Class enumType = shard;
			// EnumMap keyed by the shard's enum class; every key in this shard has exactly that
			// class.
			return Casting.cast(Maps.newEnumMap(enumType));
		}

		@Override
		protected Class<?> determineShard(Object key) {
			return key == null ? null : key.getClass();
		}

		@Override
		protected Ordering<Class<?>> getShardOrder() {
			return Casting.cast(IDENTITY_SHARD_ORDER);
		}

		@Override
		protected boolean shardOrderEqual(Class<?> first, Class<?> second) {
			// Identity matches the identity order, so the linear and binary searches agree.
			return first == second;
		}

		@Override
		protected Ordering<Tuple2<Class<?>, Map<K, V>>> getShardBackingOrder() {
			return Casting.cast(IDENTITY_SHARD_BACKING_ORDER);
		}
	}

	public static class EnumShardedMap<K, V> extends ClassShardedMap<K, V> {
		private static final long serialVersionUID = -1152852246L;

		@Override
		protected Class<?> determineShard(Object key) {
			// Enum keys shard by their enum class; any other key, including null, goes to the null
			// shard, so keys such as "a" and 1 share one default backing.
			Class<?> c = super.determineShard(key);
			return c != null && c.isEnum() ? c : null;
		}

		@Nonnull
		private Object writeReplace() {
			// Serializes as key and value arrays instead of the shard pairs, so reading builds the
			// shards again by putting every entry.
			return EnumShardedMapSerializedForm.serialize(this);
		}

		private static class EnumShardedMapSerializedForm extends SerializedForm {
			@Constant
			private static final long serialVersionUID = 1L;

			private EnumShardedMapSerializedForm(EnumShardedMap<?, ?> m) {
				super(m);
			}

			@Nonnull
			public static EnumShardedMapSerializedForm serialize(EnumShardedMap<?, ?> m) {
				return new EnumShardedMapSerializedForm(m);
			}

			@Override
			protected Object readResolve() {
				return doResolve();
			}

			@Override
			protected EnumShardedMap<Object, Object> create() {
				// A fresh empty map that doResolve fills.
				return new EnumShardedMap<Object, Object>();
			}
		}
	}

	/**
	 * Holds a map's keys and values in entries() order, at matching indexes of two arrays.
	 */
	private static abstract class SerializedForm implements Serializable {
		@Constant
		private static final long serialVersionUID = 1L;

		private final Object[] keys;
		private final Object[] vals;

		protected SerializedForm(ShardedMap<?, ?, ?> m) {
			// Both arrays are sized from size() before iterating, and the loop fills index i with
			// the i-th entry.
			this.keys = new Object[m.size()];
			this.vals = new Object[m.size()];
			int i = 0;
			Iterable<Entry<?, ?>> entries = Casting.cast(m.entries());
			for (Entry<?, ?> e : entries) {
				this.keys[i] = e.getKey();
				this.vals[i] = e.getValue();
				++i;
			}
		}

		@Nonnull
		protected abstract Object readResolve();

		@Nonnull
		protected ShardedMap<?, Object, Object> doResolve() {
			// Puts each pair into the new map, so its shards and backings are created again
			// through determineShard.
			return create().putEntries(keys, vals);
		}

		@Nonnull
		protected abstract ShardedMap<?, Object, Object> create();
	}
}
