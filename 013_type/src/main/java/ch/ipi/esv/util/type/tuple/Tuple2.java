package ch.ipi.esv.util.type.tuple;

import javax.annotation.Nullable;

/** A tuple of two elements. */
public interface Tuple2<A, B> extends Tuple {

  /**
   * Element 0; the implementations here return the same as get(0).
   */
  @Nullable A getFirst();

  @Nullable B getSecond();
}
