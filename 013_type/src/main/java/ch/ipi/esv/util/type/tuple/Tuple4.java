package ch.ipi.esv.util.type.tuple;

import javax.annotation.Nullable;

/** A tuple of four elements. */
public interface Tuple4<A, B, C, D> extends Tuple3<A, B, C> {

  /**
   * Element 3; the implementations here return the same as get(3).
   */
  @Nullable D getFourth();
}
