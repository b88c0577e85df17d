/*
 * Immutable four-element tuple whose typed getters read positions 0 to 3 of AbstractTuple's array
 * through at; of and take are its two factories.
 */
package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An immutable {@link Tuple4}. */
public class Quadruple<A, B, C, D> extends AbstractTuple implements Tuple4<A, B, C, D> {
  private static final long serialVersionUID = 2612104L;

  protected Quadruple(@Nullable A a, @Nullable B b, @Nullable C c, @Nullable D d) {
    super(a, b, c, d);
  }

  @Nonnull public static <A, B, C, D> Quadruple<A, B, C, D> of(@Nullable A a, @Nullable B b, @Nullable C c, @Nullable D d) {
    return new Quadruple<>(a, b, c, d);
  }

  /** Takes the next four elements of {@code it}. */
  @Nonnull public static <A, B, C, D> Quadruple<A, B, C, D> take(Iterator<?> it) {
    // Java evaluates arguments left to right, so consecutive elements fill a to d in order, and
    // fewer than four elements end in NoSuchElementException. The casts are unchecked, so a
    // mismatched element shows up only when its getter's result is used.
    return new Quadruple<>(Casting.<A>cast(it.next()), Casting.<B>cast(it.next()), Casting.<C>cast(it.next()),
            Casting.<D>cast(it.next()));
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

  @Override @Nullable public D getFourth() {
    return at(3);
  }
}
