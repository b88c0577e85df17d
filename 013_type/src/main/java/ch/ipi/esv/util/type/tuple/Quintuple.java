/*
 * Immutable five-element tuple whose typed getters read positions 0 to 4 of AbstractTuple's array
 * through at; of and take are its two factories.
 */
package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An immutable {@link Tuple5}. */
public class Quintuple<A, B, C, D, E> extends AbstractTuple implements Tuple5<A, B, C, D, E> {
  private static final long serialVersionUID = 2612105L;

  protected Quintuple(@Nullable A a, @Nullable B b, @Nullable C c, @Nullable D d, @Nullable E e) {
    super(a, b, c, d, e);
  }

  /**
   * Every position accepts null.
   */
  @Nonnull public static <A, B, C, D, E> Quintuple<A, B, C, D, E> of(@Nullable A a, @Nullable B b, @Nullable C c,
          @Nullable D d, @Nullable E e) {
    return new Quintuple<>(a, b, c, d, e);
  }

  /** Takes the next five elements of {@code it}. */
  @Nonnull public static <A, B, C, D, E> Quintuple<A, B, C, D, E> take(Iterator<?> it) {
    // Java evaluates arguments left to right, so five consecutive elements fill a to e in order,
    // and a shorter iterator ends in NoSuchElementException. The casts are unchecked, so a wrong
    // type surfaces only where a getter's result is used.
    return new Quintuple<>(Casting.<A>cast(it.next()), Casting.<B>cast(it.next()), Casting.<C>cast(it.next()),
            Casting.<D>cast(it.next()), Casting.<E>cast(it.next()));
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

  @Override @Nullable public E getFifth() {
    return at(4);
  }
}
