/*
 * Offers lookups on a Mapping with ordered fallback keys, plus a java.util.Map view of it;
 * tryFindValue builds on tryFind, and asMap routes reads and writes to the Mapping's own methods.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.TypedValue;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Mappings {

	private Mappings() {
	}

	@Nonnull
	@SafeVarargs
	public static <K, V> Optional<V> tryFind(@Nullable final Mapping<K, V> mapping,
			final K key,
			final K... fallbacks) {

		if (mapping == null) {
			return Optional.absent();
		}

		Optional<V> value = Optional.fromNullable(mapping.getValue(key));

		// Fallbacks are only queried while nothing was found, so the first non-null value wins:
		// with key a unset and fallbacks b and c, b mapped to 1, the result is 1 and c is never
		// read.
		for (final K fallback : fallbacks) {
			if (!value.isPresent()) {
				value = value.or(Optional.fromNullable(mapping.getValue(fallback)));
			}
		}

		return value;
	}

	@Nonnull
	@SafeVarargs
	public static <K, V, T extends TypedValue<?, V>> Optional<V> tryFindValue(@Nullable final Mapping<K, T> mapping,
			final K key,
			final K... fallbacks) {

		final Optional<T> value = tryFind(mapping, key, fallbacks);

		// Present only if the found TypedValue itself holds a non-null value.
		return value.isPresent() ? Optional.fromNullable(value.get().getValue()) : Optional.absent();
	}

	@Nonnull
	public static final <K, V, M extends Mapping<K, V>> Map<K, V> asMap(final M mapping) {

		return new AbstractMap<K, V>() {

			@Override
			public Set<K> keySet() {
				return mapping.getKeys();
			}

			@SuppressWarnings("unchecked")
			@Override
			public V get(final Object key) {
				return mapping.getValue((K) key);
			}

			@Override
			public V put(final K key, final V value) {
				final V prev = get(key);
				mapping.setValue(key, value);
				return prev;
			}

			@Override
			public void putAll(final java.util.Map<? extends K, ? extends V> m) {
				mapping.setValues(m);
			}

			@Override
			public Set<java.util.Map.Entry<K, V>> entrySet() {
				// Built fresh on each call as an immutable snapshot, so removing through entrySet
				// is not supported, and AbstractMap's size and iteration read this snapshot.
				final ImmutableSet.Builder<java.util.Map.Entry<K, V>> entries = ImmutableSet.builder();

				for (final K k : keySet()) {
					entries.add(Maps.immutableEntry(k, mapping.getValue(k)));
				}

				return entries.build();
			}
		};
	}
}
