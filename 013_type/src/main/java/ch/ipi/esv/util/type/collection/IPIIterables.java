package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IPIIterables {
  private IPIIterables() {
  }

  public static <T> boolean nullsafeIsEmpty(@Nullable Iterable<T> items) {
    return items == null ? true : Iterables.isEmpty(items);
  }

  public static <T> boolean nullsafeIsNotEmpty(@Nullable Iterable<T> items) {
    return items == null ? false : !Iterables.isEmpty(items);
  }

  public static <T> T first(Iterable<T> items) {
    return Iterables.get(items, 0);
  }

  public static <T> T second(Iterable<T> items) {
    return Iterables.get(items, 1);
  }

  /**
   * Consider the guavas {@link Iterables#transform(Iterable, Function)} only for coming up with a
   * new {@code Iterable <T>}. Use the transformOnce...() family if you have to transform more than
   * once or already know you will consume all elements later on!
   * <p/>
   * Lists and collections are transformed into lazy views of the same kind.
   */
  @Lazy
  public static <F, T> Iterable<T> smartTransform(
      Iterable<F> fromIterable,
      Function<? super F, T> function) {

    if (fromIterable instanceof List)
      return Lists.transform((List<F>) fromIterable, function);
    if (fromIterable instanceof Collection)
      return Collections2.transform((Collection<F>) fromIterable, function);

    return Iterables.transform(fromIterable, function);
  }

  /**
   * Safely turn an iterable of {@link Map.Entry entries} to a {@link Map}. If the iterable contains
   * duplicate keys, use the values of the last duplicate key.
   */
  @Eager
  @Nonnull
  public static <K, V> Map<K, V> entriesToMap(Iterable<Map.Entry<K, V>> entries) {
    final boolean knowsSize = entries instanceof Collection || entries instanceof RandomAccess;
    final Map<K, V> map =
        knowsSize ? Maps.<K, V> newHashMapWithExpectedSize(Iterables.size(entries))
            : Maps.<K, V> newHashMap();
    for (final Map.Entry<K, V> e : entries)
      map.put(e.getKey(), e.getValue());
    return map;
  }

  /**
   * Safely turn an iterable of 2-tuples to a {@link Map}.
   */
  @Eager
  @Nonnull
  public static <K, V> Map<K, V> pairsToMap(
      Iterable<? extends Tuple2<K, V>> entries) {
    final boolean knowsSize = entries instanceof Collection || entries instanceof RandomAccess;
    final Map<K, V> map =
        knowsSize ? Maps.<K, V> newHashMapWithExpectedSize(Iterables.size(entries))
            : Maps.<K, V> newHashMap();
    return IPIMaps.putAllPairs(map, entries);
  }

  /**
   * Only favor this method if you are interested in creating results from a start-to-end partial
   * traversal of an iterable of items.
   */
  @Nonnull
  public static <T, K> Iterable<T> groupingFilter(int maxGroups, Function<? super T, K> key,
      Iterable<T> items) {
    final Set<K> firstGroups = Sets.newHashSet();
    for (final K groupKey : Iterables.transform(items, key)) {
      firstGroups.add(groupKey);
      if (firstGroups.size() >= maxGroups) {
        break;
      }
    }
    final Predicate<? super T> inFirstGroups =
        IPIPredicates.compose(Predicates.in(firstGroups), key);
    return Iterables.filter(items, inFirstGroups);
  }

  @Nonnull
  public static <T> Iterable<T> ensureOnlyInstancesOf(
      final Class<? extends T> requested,
      Iterable<? super T> items) {
    if (Iterables.any(items,
        IPIPredicates.not(Predicates.instanceOf(requested))))
      throw new IllegalArgumentException("only " + requested.getName() + " allowed");
    final Iterable<? super T> raw = items;
    @SuppressWarnings("unchecked")
    final Iterable<T> cooked = (Iterable<T>) raw;
    return cooked;
  }
}
