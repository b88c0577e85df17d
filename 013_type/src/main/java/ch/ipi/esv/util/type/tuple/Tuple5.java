package ch.ipi.esv.util.type.tuple;

import javax.annotation.Nullable;

/** A tuple of five elements. */
public interface Tuple5<A, B, C, D, E> extends Tuple4<A, B, C, D> {

  /**
   * Element 4; the implementations here return the same as get(4).
   */
  @Nullable E getFifth();
}
