/*
 * Immutable three-element tuple whose typed getters read positions 0 to 2 of AbstractTuple's
 * array; of and take are its two factories.
 */
package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An immutable {@link Tuple3}. */
public class Triple<A, B, C> extends AbstractTuple implements Tuple3<A, B, C> {
  private static final long serialVersionUID = 2612103L;

  protected Triple(@Nullable A a, @Nullable B b, @Nullable C c) {
    super(a, b, c);
  }

  @Nonnull public static <A, B, C> Triple<A, B, C> of(@Nullable A a, @Nullable B b, @Nullable C c) {
    return new Triple<>(a, b, c);
  }

  /** Takes the next three elements of {@code it}. */
  @Nonnull public static <A, B, C> Triple<A, B, C> take(Iterator<?> it) {
    // Arguments evaluate left to right, so the first next() becomes a; fewer than three elements
    // end in NoSuchElementException from the iterator.
    return new Triple<>(Casting.<A>cast(it.next()), Casting.<B>cast(it.next()), Casting.<C>cast(it.next()));
  }

  @Override @Nullable public A getFirst() {
    return at(0);
  }

  @Override @Nullable public B getSecond() {
    return at(1);
  }

  @Override @Nullable public C getThird() {
    return at(2);
  }
}
