/*
 * Builds and reads fixed-size tuples of two to five elements. from turns a short sequence of
 * values into the matching Pair, Triple, Quadruple or Quintuple, and toArray and asList read any
 * tuple by index through size and get. The builder methods turn per-field functions into one
 * function that returns a tuple. getter returns accessor functions from GetterPool, whose static
 * initialiser runs on the first lookup and itself uses asList and from to turn tuples of getter
 * names into tuples of functions of the same size.
 */
package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.collection.Fun;

import com.google.common.base.Function;
import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic helpers for {@link Tuple tupes}.
 * <p>
 * Tuples are similar to Scala's tuples, see {@code scala.TupleX}.
 * </p>
 */
@SuppressWarnings("ConstantConditions")
public final class Tuples {

  private Tuples() {}

  /**
   * From a list payloads create a tuple. Only tuples between 2 and 5 are supported
   */
  @Nonnull public static Tuple from(final Iterable<?> vals) {
    // Copying at most six values is enough to reject oversized input without reading all of it:
    // seven values copy as six, reach the default branch and throw.
    final int max = 6; //supported arity + 1
    final List<Object> v = FluentIterable.from(vals).//
            limit(max).//
            copyInto(Lists.newArrayListWithCapacity(max)); // truncate and copy at most max elements
    // Sizes 0 and 1 also reach the default branch, so a single value cannot become a tuple.
    switch (v.size()) {
      case 2:
        return Pair.take(v.iterator());
      case 3:
        return Triple.take(v.iterator());
      case 4:
        return Quadruple.take(v.iterator());
      case 5:
        return Quintuple.take(v.iterator());
      default:
        throw new IllegalArgumentException("unsupported tuple size");
    }
  }

  /**
   * The array length comes from size(), and each slot is filled by get(i) in index order.
   */
  @Nonnull public static Object[] toArray(Tuple t) {
    final int n = t.size();
    final Object[] vals = new Object[n];
    for (int i=0; i < n; i++) {
      vals[i] = t.get(i);
    }
    return vals;
  }

  /**
   * The view keeps the tuple itself rather than a copy, so every read goes through the tuple.
   */
  @Nonnull public static List<Object> asList(Tuple t) {
    return new TupleListView<>(t);
  }

  /**
   * Only get and size are overridden, so the AbstractList defaults make this list read-only: set,
   * add and remove throw UnsupportedOperationException.
   */
  private static class TupleListView<T> extends AbstractList<T> implements Serializable, RandomAccess {
    private static final long serialVersionUID = 2004271716L;
    private final Tuple t;

    protected TupleListView(Tuple t) {
      this.t = t;
    }

    @Override public T get(int index) {
      // Unchecked cast: a wrong element type is not caught here but fails later, where the caller
      // uses the value as T.
      return (T)t.get(index);
    }

    @Override public int size() {
      return t.size();
    }
  }

  @Nonnull public static <A,B> Pair<A,B> pair(@Nullable A a, @Nullable B b) {
    return Pair.of(a,b);
  }

  /**
   * Each apply runs both functions on the same input, a before b, and pairs their results.
   */
  @Nonnull
  public static <T,A,B> Function<T,Pair<A,B>> pairBuilder(final Function<? super T, A> a, final Function<? super T, B> b) {
    return new Function<T, Pair<A, B>>() {
      @Override public Pair<A, B> apply(T x) {
        return pair(a.apply(x), b.apply(x));
      }
    };
  }

  /**
   * Reuses pairBuilder; the cast through Object is needed because Java generics do not allow a
   * direct cast from a function of Pair to a function of Tuple2.
   */
  @Nonnull
  public static <T,A,B> Function<T, Tuple2<A,B>> tuple2Builder(Function<? super T,A> a, Function<? super T,B> b) {
    Function<T,Pair<A,B>> raw = pairBuilder(a, b);
    @SuppressWarnings("UnnecessaryLocalVariable")
    final Function<T,Tuple2<A,B>> cooked = (Function<T,Tuple2<A,B>>)(Object)raw; //a pair is a tuple2, so this unchecked cast holds
    return cooked;
  }

  @Nonnull public static <A,B,C> Triple<A,B,C> triple(@Nullable A a, @Nullable B b, @Nullable C c) {
    return Triple.of(a,b,c);
  }

  @Nonnull public static <T,A,B,C> Function<T,Triple<A,B,C>> tripleBuilder(final Function<? super T, A> a, final Function<? super T, B> b, final Function<? super T, C> c) {
    return new Function<T, Triple<A, B, C>>() {
      @Override public Triple<A, B, C> apply(T x) {
        return triple(a.apply(x), b.apply(x), c.apply(x));
      }
    };
  }

  /**
   * Same approach as tuple2Builder, three fields wide.
   */
  @Nonnull
  public static <T,A,B,C> Function<T, Tuple3<A,B,C>> tuple3Builder(Function<? super T,A> a, Function<? super T,B> b, Function<? super T,C> c) {
    Function<T,Triple<A,B,C>> raw = tripleBuilder(a, b, c);
    @SuppressWarnings("UnnecessaryLocalVariable")
    final Function<T,Tuple3<A,B,C>> cooked = (Function<T,Tuple3<A,B,C>>)(Object)raw; //a triple is a tuple3, so this unchecked cast holds
    return cooked;
  }

  @Nonnull public static <A,B,C,D> Quadruple<A,B,C,D> quadruple(@Nullable A a, @Nullable B b, @Nullable C c, @Nullable D d) {
    return Quadruple.of(a, b, c, d);
  }

  @Nonnull public static <A,B,C,D,E> Quintuple<A,B,C,D,E> quintuple(@Nullable A a, @Nullable B b, @Nullable C c, @Nullable D d, @Nullable E e) {
    return Quintuple.of(a, b, c, d, e);
  }

  /**
   * Nulls sort first: compareElement(null, "a") is -1 and compareElement("a", null) is 1. If y is
   * of a type x cannot compare with, x.compareTo(y) may throw ClassCastException.
   */
  static int compareElement(@Nullable final Object x, @Nullable final Object y) {
    return (x == y) ? 0  //identical or null
            : (x == null) ? -1
            : (y == null) ? 1
            : (x instanceof Comparable) ? ((Comparable) x).compareTo(y)
            : 0;            //a non comparable element compares as equal
  }

  /**
   * Gets an accessor function for the specific field of the given tuple type.
   */
  @Nonnull public static <T extends Tuple,V> Function<T,V> getter(Class<? extends Tuple> tupleType, final int idx) {
    // The lookup uses the exact class, so only the Tuple2 to Tuple5 interfaces are found; asking
    // for Pair.class finds nothing and throws.
    Tuple accessors = GetterPool.GETTERS_BY_TYPE.getInstance(tupleType);
    if (accessors == null)
      throw new IllegalArgumentException("accessors not available for " + tupleType);
    // idx is zero-based, so index 0 gives the function for getFirst.
    return Casting.cast(accessors.get(idx));
  }

  /**
   * All getter methods of the tuples.
   */
  private static final class GetterPool {
    /**
     * For each tuple interface, a tuple of the getter method names, in field order.
     */
    public static final ClassToInstanceMap<Tuple> GETTER_NAMES_BY_TYPE;
    /**
     * Same keys, with each name replaced by a function built from that name.
     */
    public static final ClassToInstanceMap<Tuple> GETTERS_BY_TYPE;
    static {
      ImmutableClassToInstanceMap.Builder<Tuple> getters = ImmutableClassToInstanceMap.builder();
      getters.put(Tuple2.class, pair("getFirst", "getSecond")); //pairs extends tuple2
      getters.put(Tuple3.class, triple("getFirst", "getSecond", "getThird")); //triples extends tuple3
      getters.put(Tuple4.class, quadruple("getFirst", "getSecond", "getThird", "getFourth"));
      getters.put(Tuple5.class, quintuple("getFirst", "getSecond", "getThird", "getFourth", "getFifth"));

      GETTER_NAMES_BY_TYPE = getters.build(); //there is a getter pool for every tuple structure, since the access path in tuple is specific for every type

      // Maps.transformEntries only gives a lazy view, so copyOf is needed to build each function
      // once instead of on every access.
      GETTERS_BY_TYPE = ImmutableClassToInstanceMap.copyOf(Maps.transformEntries(GETTER_NAMES_BY_TYPE, new Maps.EntryTransformer<Class<? extends Tuple>, Tuple, Tuple>() {
        @Override public Tuple transformEntry(Class<? extends Tuple> tupleType, Tuple getterNames) {
          assert getterNames != null;
          final List<Object> names = Tuples.asList(getterNames);
          final List<Object> fns = Lists.newArrayListWithCapacity(names.size());
          for (final Object getterName : names) {
            // For Tuple2 and getFirst, the spec is the fully qualified interface name followed by
            // "::getFirst".
            fns.add(Fun.fn(tupleType.getName() + "::" + getterName));
          }
          // The number of functions equals the number of names, so two names give a Pair of two
          // functions.
          return Tuples.from(fns);
        }
      }));
    }
  }
}
