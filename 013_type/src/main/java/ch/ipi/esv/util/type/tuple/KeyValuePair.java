package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Tuple2} that is an immutable {@link Map.Entry} too, equal to any entry of the same key and value.
 * It iterates its key, then its value.
 */
public class KeyValuePair<K, V> extends AbstractTuple implements Tuple2<K, V>, Map.Entry<K, V>, Iterable<Object> {
  private static final long serialVersionUID = 2612106L;

  protected KeyValuePair(@Nullable K key, @Nullable V value) {
    super(key, value);
  }

  @Nonnull public static <K, V> KeyValuePair<K, V> kv(@Nullable K key, @Nullable V value) {
    return new KeyValuePair<>(key, value);
  }

  /**
   * Copies key and value at the time of the call, not later changes to the entry.
   */
  @Nonnull public static <K, V> KeyValuePair<K, V> asKeyValuePair(Map.Entry<? extends K, ? extends V> entry) {
    return kv(entry.getKey(), entry.getValue());
  }

  /** @return a lazy view of the entries of {@code m} as pairs */
  @Nonnull public static <K, V> Collection<KeyValuePair<K, V>> asPairs(Map<? extends K, ? extends V> m) {
    // The view follows later changes to the map and builds new pairs on each access.
    return Collections2.transform(m.entrySet(), KeyValuePair::asKeyValuePair);
  }

  /** @return a lazy view of {@code entries} as pairs */
  @Nonnull public static <K, V> Iterable<KeyValuePair<K, V>> asPairs(
          Iterable<? extends Map.Entry<? extends K, ? extends V>> entries) {
    return Iterables.transform(entries, KeyValuePair::asKeyValuePair);
  }

  /** @return a function turning a tuple into a pair, returning a pair as it is */
  @Nonnull public static <K, V> Function<Tuple2<? extends K, ? extends V>, KeyValuePair<K, V>> fromTuple() {
    // An existing pair is returned unchanged instead of being rebuilt.
    return t -> t instanceof KeyValuePair ? Casting.<KeyValuePair<K, V>>cast(t) : kv(t.getFirst(), t.getSecond());
  }

  @Override @Nullable public K getFirst() {
    return at(0);
  }

  @Override @Nullable public V getSecond() {
    return at(1);
  }

  @Override @Nullable public K getKey() {
    return at(0);
  }

  @Override @Nullable public V getValue() {
    return at(1);
  }

  /**
   * Always throws, since the pair is immutable.
   */
  @Override public V setValue(V value) {
    throw new UnsupportedOperationException("immutable");
  }

  @Override public Iterator<Object> iterator() {
    // Iterates the key first and then the value.
    return Iterators.forArray(get(0), get(1));
  }

  /**
   * Equal to any Map.Entry with equal key and value, as the Map.Entry contract requires, unlike
   * the exact-class equality of the other tuples.
   */
  @Override public boolean equals(@Nullable Object o) {
    return o instanceof Map.Entry && Objects.equals(getKey(), ((Map.Entry<?, ?>) o).getKey())
            && Objects.equals(getValue(), ((Map.Entry<?, ?>) o).getValue());
  }

  @Override public int hashCode() {
    // The XOR of both hashes is what Map.Entry specifies, so pairs hash like other entries.
    return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
  }
}
