package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.bridge.function.BiConsu;
import ch.ipi.esv.util.type.tuple.KeyValuePair;
import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.ComputationException;
import com.google.common.collect.EnumBiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

public class IPIMaps
{

	private static final int MAX_CONCURRENCY = 16;
	/**
	 * The tunable overrides the default, which is the processor count capped at MAX_CONCURRENCY.
	 * For example, 8 cores give 8 and 32 cores give 16.
	 */
	private static final int MAP_MAKER_CONCURRENCY_DEFAULT = Tunables.getInteger(IPIMaps.class,
			"mapmaker_concurrency_default", Math.min(MAX_CONCURRENCY, Runtime.getRuntime()
					.availableProcessors()));


	private IPIMaps()
	/*
	 * Static methods only
	 */
	{
	}


	@SuppressWarnings("javadoc")
	@Nonnull
	public static MapMaker maker()
	{
		// Each call returns a fresh MapMaker, so one caller's settings never leak into another's.
		return new MapMaker().concurrencyLevel(MAP_MAKER_CONCURRENCY_DEFAULT);
	}


	/**
	 * Makes an eager lookup for a series of keys.
	 * 
	 * @param m The map to get the elements from.
	 * @param keys The keys to use on the map. Note that this is not required to be a {@code Set} and might therefore contain duplicates.
	 * @return The corresponding optional elements.
	 */
	@Eager
	@Nonnull
	public static <K, V, S extends K> Map<S, Optional<V>> selectValues(Map<K, V> m,
			Iterable<S> keys)
	{
		ImmutableMap.Builder<S, Optional<V>> result = ImmutableMap.builder();
		for (S s : keys) {
			// A missing key and a key mapped to null both yield Optional.absent().
			result.put(s, Optional.fromNullable(m.get(s)));
		}
		// Duplicate keys would make a plain build() throw. Keeping the last entry collapses them
		// into one entry with the same lookup result.
		return result.buildKeepingLast();
	}


	/**
	 * Gets a value stored in a map, casted either implicitly ({@code T <: V}) or explicitly ({@code cast()} is called). See {@link Class#cast}.
	 * 
	 * @param mapping the mapping
	 * @param key the key
	 * @param cast the cast system
	 * @return the stored value, explicitly casted or casted cast
	 * 
	 * @throws NullPointerException if no value has been associated with the given key in the map or the result of the cast is {@code null}
	 * @throws ComputationException if a CCE is raised during the cast
	 */
	@Nonnull
	public static <K, V, T extends V> T safeLookup(Map<K, V> mapping, K key, Class<T> cast)
	{
		V val = mapping.get(key);
		// This throws NullPointerException when the key is missing or mapped to null, before any
		// cast is attempted.
		Validate.notNull(val);
		try {
			return cast.cast(val);
		} catch (ClassCastException e) {
			// A failed cast is rethrown as Guava's unchecked ComputationException, as the contract
			// above states.
			throw new ComputationException(e);
		}
	}


	/**
	 * Provides, as a convenience, greater ease of use access to {@link Map#put(Object, Object) put()}.
	 * 
	 * @param destination the destination mapping
	 * @return the {@link BiConsu bi-consumer}
	 */
	@Nonnull
	public static <K, V> BiConsu<K, V> into(final Map<K, V> destination)
	{
		// Each accept writes straight into destination, so the consumer must not outlive the map's
		// intended mutability.
		return new BiConsu<K, V>() {

			@Override
			public void accept(K k, V v)
			{
				destination.put(k, v);
			}

		};
	}


	/**
	 * Lifts a {@link Map.Entry} into tuple land.
	 * 
	 * @return said tuple
	 */
	@Nonnull
	public static <K, V> KeyValuePair<K, V> asPair(Map.Entry<? extends K, ? extends V> entry)
	{
		return KeyValuePair.asKeyValuePair(entry);
	}


	/**
	 * Lifts all {@link Map.Entry map entires} into tuple space.
	 * 
	 * @param m the map to lift
	 * @return a collection containing all entries as tuples
	 */
	@Lazy
	@Nonnull
	public static <K, V> Collection<KeyValuePair<K, V>> asPairs(Map<? extends K, ? extends V> m)
	{
		return KeyValuePair.asPairs(m);
	}


	@Lazy
	@Nonnull
	public static <K, V> Iterable<KeyValuePair<K, V>> asPairs(
			Iterable<? extends Map.Entry<? extends K, ? extends V>> entries)
	{
		return KeyValuePair.asPairs(entries);
	}


	/**
	 * Puts all elements from the given iterable into the {@code destination}. The final content is thus fully overwritten, but
	 * the elements of {@code entries} are taken along—also in cases of already present keys.
	 * 
	 * @param <K> the keying type
	 * @param <V> the value type
	 * @param destination the destination map to receive the pairs
	 * @param entries the entries/pairs to put
	 * @return {@code destination}.
	 */
	@Nonnull
	public static <K, V> Map<K, V> putAllPairs(Map<K, V> destination,
			Iterable<? extends Tuple2<? extends K, ? extends V>> entries)
	{
		for (Tuple2<? extends K, ? extends V> e : entries) {
			// Later pairs with a key already seen overwrite the earlier value.
			destination.put(e.getFirst(), e.getSecond());
		}
		return destination;
	}


	/**
	 * Wraps a {@linkplain Map map} to return a given default value for non-existing keys. Thus, in essence, all keys ever asked for are associated
	 * with said default value and completely virtual.
	 * <p />
	 * <b>Caveats</b>:
	 * <ul>
	 * <li>{@link Object#equals(Object) Equality} is completely inherited.</li>
	 * <li>The bookkeeping data structures (keyset, iterator, etc.) only reflect the real keys of the original {@code m}.</li>
	 * </ul>
	 * 
	 * @param m the underlying map
	 * @param defaultValue the value for any non-existing key to return
	 * @return a wrapped map
	 */
	@Nonnull
	public static <K, V> MapWithDefault<K, V> withDefaultValue(Map<K, V> m, V defaultValue)
	{
		return new MapWithDefault<>(m, defaultValue);
	}

	/**
	 * Only get is overridden, so containsKey, size, entrySet and equals all reflect the delegate
	 * alone. Writes through this wrapper land in the wrapped map.
	 */
	protected static class MapWithDefault<K, V> extends ForwardingMap<K, V> implements Serializable
	{
		private static final long serialVersionUID = 3405691582L;

		private final Map<K, V> delegate;
		private final V defaultValue;


		protected MapWithDefault(final Map<? extends K, ? extends V> m, final V defaultValue)
				throws NullPointerException
		{
			// This throws NullPointerException for a null map. The cast only narrows the wildcard
			// types; it does not copy.
			this.delegate = Casting.cast(Objects.requireNonNull(m));
			this.defaultValue = defaultValue;
		}


		@Override
		protected Map<K, V> delegate()
		{
			return this.delegate;
		}


		@Override
		@SuppressWarnings("unchecked")
		public V get(final Object key)
		{
			V val = super.get(key);

			if (val == null) {
				// A key explicitly mapped to null keeps its null, and only absent keys get the
				// default. The containsKey probe runs only for null results.
				return containsKey(key) ? null : this.defaultValue;
			} else {
				return val;
			}
		}

	}


	public static <K, V> boolean nullsafeIsEmpty(@Nullable Map<K, V> m)
	{
		// A null map counts as empty.
		return m == null ? true : m.isEmpty();
	}


	public static <K, V> boolean nullsafeIsNotEmpty(@Nullable Map<K, V> m)
	{
		return m == null ? false : !m.isEmpty();
	}


	@Nonnull
	public static <K, V> BiMap<V, K> invert(Map<K, V> m)
	{
		// A BiMap's inverse is a live view that follows later changes to m.
		if (m instanceof BiMap) {
			return ((BiMap<K, V>)m).inverse();
		} else {
			// Any other map is copied first, so the result is detached from m. HashBiMap rejects
			// two keys sharing a value with IllegalArgumentException.
			return HashBiMap.create(m).inverse();
		}
	}


	/**
	 * The advanced variant of {@link #invert(Map)}, which chooses the most optimized inversion available. In particular, this includes most
	 * specific information on the map key/value types and applies this knowledge even though the map type might be quite general.
	 * <p />
	 * For example, a {@link HashBiMap} with enum values is inverted into an {@link EnumHashBiMap} or, if its keys are enums as well,
	 * into an {@link EnumBiMap}.
	 */
	@Nonnull
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <K, V> BiMap<V, K> optimizedInvert(Map<K, V> m)
	{
		if (m instanceof EnumBiMap) {
			// no need for type resolution in this case
			return ((BiMap<K, V>)m).inverse();
		}


		// An empty map is excluded explicitly because Iterables.all is true on empty input.
		// EnumBiMap and EnumHashBiMap could not infer their enum type from an empty map.
		boolean valuesAreEnums = !m.isEmpty() && Iterables.all(m.values(), Predicates.instanceOf(Enum.class)); // technically some E <: V, but theoretically, that doesn't
																							// matter in this case
		if (m instanceof EnumHashBiMap) {
			if (valuesAreEnums) {
				// the inverse view carries no enum type information, so an EnumBiMap is created from it
				BiMap inverted = ((BiMap<K, V>)m).inverse();
				// EnumBiMap.create copies, so this result no longer reflects later changes to m.
				return EnumBiMap.create(inverted);
			} else {
				return ((BiMap<K, V>)m).inverse();
			}
		} else {
			// No emptiness check is needed here, because this flag only matters when
			// valuesAreEnums already guarantees a non-empty map.
			boolean keysAreEnums = Iterables.all(m.keySet(), Predicates.instanceOf(Enum.class));

			BiMap<V, K> inverted = m instanceof BiMap ? ((BiMap<K, V>)m).inverse()
					: HashBiMap.create(m).inverse();
			BiMap raw = inverted;

			// The enum-typed results are copies, while the plain BiMap inverse stays a live view.
			return valuesAreEnums //
			? (keysAreEnums ? (BiMap<V, K>)EnumBiMap.create(raw) : (BiMap<V, K>)EnumHashBiMap.create(raw)) //
					: inverted;
		}

	}


	@Nonnull
	public static <K, V> SetMultimap<V, K> invertNonUnique(Map<K, V> m)
	{
		// Keys sharing a value are grouped. For example, {a=1, b=1, c=2} becomes {1=[a, b],
		// 2=[c]}, copied into a new HashMultimap.
		SetMultimap<K, V> multi = Multimaps.forMap(m);
		SetMultimap<V, K> result = HashMultimap.create();
		return Multimaps.invertFrom(multi, result);
	}


	/**
	 * Creates an <em>eager</em> map, whose data is copied into a linked hash map from the input maps given in the order of their
	 * appearance. Later maps have higher precedence—that is, their values overwrite any present value. {@code null} map instances in
	 * {@code maps} are legal, but are skipped implicitly.
	 * 
	 * @param maps the maps to collapse/union into one
	 * @return the collapsed map
	 */
	@Eager
	@Nonnull
	public static <K, V> Map<K, V> collapse(Iterable<? extends Map<? extends K, ? extends V>> maps)
	{
		// Insertion order is kept, and a key overwritten by a later map keeps its first position.
		// For example, [{a=1, b=2}, {a=3}] gives {a=3, b=2}.
		Map<K, V> collapsed = Maps.newLinkedHashMap();

		for (Map<? extends K, ? extends V> map : maps) {
			if (map != null) {
				collapsed.putAll(map);
			}
		}

		return collapsed;
	}


	/**
	 * Creates a simple enum-type optimized version of the lock-striped map.
	 * 
	 * @see ShardedMap.EnumShardedMap
	 */
	@Nonnull
	public static <K, V> ShardedMap.EnumShardedMap<K, V> newEnumShardedMap()
	{
		return new ShardedMap.EnumShardedMap<>();
	}

}
