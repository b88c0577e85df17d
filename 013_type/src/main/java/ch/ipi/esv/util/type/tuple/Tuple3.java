package ch.ipi.esv.util.type.tuple;

import javax.annotation.Nullable;

/** A tuple of three elements. */
public interface Tuple3<A, B, C> extends Tuple2<A, B> {

  /**
   * Element 2; each TupleN extends the one below, so getters accumulate.
   */
  @Nullable C getThird();
}
