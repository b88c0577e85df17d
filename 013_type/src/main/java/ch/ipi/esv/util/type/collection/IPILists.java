package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.annotation.computation.Pure;
import ch.ipi.esv.util.type.builder.Builder;
import ch.ipi.esv.util.type.tuple.Pair;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

public class IPILists {
  private static final Object[] EMPTY_ARRAY = new Object[0];
  private static final Function<Object, List<?>> TO_SINGLETON_LIST =
      new Function<Object, List<?>>() {
        @Override
        public List<?> apply(Object from) {
          assert from != null;
          return ImmutableList.of(from);
        }
      };

  private IPILists() {
  }

  @Nonnull
  public static <T> List<T> duo(@Nullable T first, @Nullable T second) {
    @SuppressWarnings("unchecked")
    final T[] rest = (T[]) EMPTY_ARRAY;
    return Lists.asList(first, second, rest);
  }

  @Nonnull
  public static <T> List<T> concat(Iterable<? extends List<? extends T>> parts) {
    return CompositeList.<T> concat(parts).simplify();
  }

  @SafeVarargs
  @Nonnull
  public static <T> List<T> concat(List<? extends T> first, List<? extends T>... rest) {
    return concat(Lists.<List<? extends T>> asList(first, rest));
  }

  @Nonnull
  public static <T> List<List<T>> split(List<T> list, int n) {
    final int s = list.size();
    Validate.isTrue(n > 0, "n must be positive");

    // fewer items than parts: one item per part, padded with empty parts
    if (s < n)
      return IPILists.concat(Lists.partition(list, 1),
          Collections.nCopies(n - s, ImmutableList.<T> of()));

    final int partitionSize = s / n;
    final int numBigger = s % n;
    if (numBigger == 0) { // fits perfectly
      final List<List<T>> parts = Lists.partition(list, partitionSize);
      assert parts.size() == n;
      return parts;
    }

    final int headPartitionSize = partitionSize + 1;
    final int tailStart = numBigger * headPartitionSize;
    final List<List<T>> head = Lists.partition(list.subList(0, tailStart), headPartitionSize);
    final List<List<T>> tail = Lists.partition(list.subList(tailStart, s), partitionSize);

    final List<List<T>> parts = IPILists.concat(head, tail);
    assert parts.size() == n;
    return parts;
  }

  @Eager
  @Nonnull
  public static <F, T> List<T> transformOnceNoNullValues(
      Iterable<F> fromIterable,
      Function<? super F, T> function) {
    return ImmutableList.copyOf(IPIIterables.smartTransform(fromIterable, function));
  }

  @Eager
  @Nonnull
  public static <F, T> List<T> transformOnce(
      Iterable<F> fromIterable,
      Function<? super F, T> function) {
    return Lists.newArrayList(IPIIterables.smartTransform(fromIterable, function));
  }

  /**
   * Filters duplicate entries from the items and returns a new list. The method is eager. If
   * laziness is needed, use
   * 
   * <pre>
   * Iterables.filter(list, IPIPredicates.&lt;String&gt; notSeen())
   * </pre>
   * 
   * The given items are not modified; a new list without duplicates is returned.
   */
  @Eager
  @Nonnull
  public static <T> List<T> filterDuplicates(Iterable<T> items) {
    return Lists.newArrayList(Iterables.filter(items, IPIPredicates.<T> notSeen()));
  }

  @Lazy
  @Nonnull
  public static <T, A extends T, B extends T> List<Tuple2<A, B>> pairs(
      Class<? extends A> typeA,
      Class<? extends B> typeB,
      List<T> items) {
    Validate.isTrue(items.size() % 2 == 0, "even number of items required to build pairs");
    final Function<List<T>, A> toA = Casting.<Function<List<T>, A>> cast(
        Fun.compose(Fun.<T> ensuring(Predicates.instanceOf(typeA)), Fun.<T> pos(0)));
    final Function<List<T>, B> toB = Casting.<Function<List<T>, B>> cast(
        Fun.compose(Fun.<T> ensuring(Predicates.instanceOf(typeB)), Fun.<T> pos(1)));

    return Lists.transform(Lists.partition(items, 2), Tuples.tuple2Builder(toA, toB));
  }

  /**
   * Guava provides {@link Iterables#zip(Iterable, Iterable)}, but it is lazy. Often, an eager
   * variant is more practical. Note that this variant requires the arguments to be finite.
   */
  @Eager
  @Nonnull
  public static <A, B> List<Pair<A, B>> zip(Iterable<A> as, Iterable<B> bs) {
    final List<A> xs = castOrCreateList(as);
    final List<B> ys = castOrCreateList(bs);
    final int n = xs.size();
    Validate.isTrue(n == ys.size(), "lists must have the same size");
    final ImmutableList.Builder<Pair<A, B>> pairs = ImmutableList.builder();
    for (int i = 0; i < n; i++)
      pairs.add(Tuples.pair(xs.get(i), ys.get(i)));
    return pairs.build();
  }

  /**
   * Cast an iterable to a list or create a new list from its elements.
   */
  @Nonnull
  public static <A> List<A> castOrCreateList(Iterable<A> items) {
    if (items instanceof List) {
      @SuppressWarnings("unchecked")
      final List<A> list = (List<A>) items;
      return list;
    }
    // ugh, still needs to traverse
    return ImmutableList.copyOf(items);
  }

  /**
   * The transformation of an item {@code t} to a singleton list containing {@code t}.
   * 
   * @return a function which map an item to a list containing the item as its only element
   */
  @SuppressWarnings("unchecked")
  @Pure
  @Nonnull
  public static <T> Function<T, List<T>> singletonBuilder() {
    return Casting.cast(TO_SINGLETON_LIST);
  }

  /**
   * Turn a possibly null iterable into a possibly null list.
   */
  @CheckForNull
  public static <T> List<T> toList(@Nullable Iterable<? extends T> items) {
    if (items == null)
      return null;
    return Lists.newArrayList(items);
  }

  @Nonnull
  public static <T> SafeListBuilder<T> safeList() {
    return new SafeListBuilder<>();
  }

  @Nonnull
  public static <T> SafeListBuilder<T> safeList(int expectedSize) {
    return new SafeListBuilder<>(expectedSize);
  }

  public static class SafeListBuilder<T>
      extends
      IPIConsumers.AbstractArrayBasedItemCollecting<T, SafeListBuilder<T>>
      implements
      Builder<List<T>> {
    private static final int DEFAULT_INITIAL_CAPACITY = 4;

    public SafeListBuilder() {
      this(DEFAULT_INITIAL_CAPACITY);
    }

    public SafeListBuilder(int expectedSize) {
      super(expectedSize);
    }

    @Override
    public List<T> build() {
      final List<T> l = getContentsList();
      // ImmutableList rejects nulls
      return Iterables.any(l, Predicates.isNull())
          ? new CopyOnWriteArrayList<T>(l)
          : ImmutableList.copyOf(l);
    }
  }
}
