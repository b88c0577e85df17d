package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;

import com.google.common.base.Function;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An immutable {@link Tuple2}. */
public class Pair<A, B> extends AbstractTuple implements Tuple2<A, B> {
  private static final long serialVersionUID = 2612102L;

  protected Pair(@Nullable A a, @Nullable B b) {
    super(a, b);
  }

  @Nonnull public static <A, B> Pair<A, B> of(@Nullable A a, @Nullable B b) {
    return new Pair<>(a, b);
  }

  /** Takes the next two elements of {@code it}. */
  @Nonnull public static <A, B> Pair<A, B> take(Iterator<?> it) {
    // Reads two elements in order; Iterator.next throws NoSuchElementException if fewer remain.
    return new Pair<>(Casting.<A>cast(it.next()), Casting.<B>cast(it.next()));
  }

  /** @return the function getting the first element of a tuple */
  @Nonnull public static <A> Function<Tuple, A> first() {
    // Works on any tuple that has an element at index 0.
    return t -> Casting.cast(t.get(0));
  }

  /** @return the function getting the second element of a tuple */
  @Nonnull public static <B> Function<Tuple, B> second() {
    // Works on any tuple that has an element at index 1.
    return t -> Casting.cast(t.get(1));
  }

  @Override @Nullable public A getFirst() {
    return at(0);
  }

  @Override @Nullable public B getSecond() {
    return at(1);
  }
}
