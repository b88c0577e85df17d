package ch.ipi.esv.util.type.tuple;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * An immutable, fixed size sequence of values of individual types, see {@link Tuples}.
 * Tuples compare element by element.
 */
public interface Tuple extends Serializable, Comparable<Tuple> {

  /** @return the number of elements */
  int size();

  /** @return the element at the 0-based index {@code idx} */
  @Nullable Object get(int idx);
}
