/*
 * Stores tuple elements in one array and derives size, element access, ordering, equality, hashing
 * and text from it. Subclasses therefore only add typed getters over at.
 */
package ch.ipi.esv.util.type.tuple;

import ch.ipi.esv.util.type.Casting;

import java.util.Arrays;

import javax.annotation.Nullable;

/** Value semantics of the tuples: equal by class and elements, ordered element by element. */
abstract class AbstractTuple implements Tuple {
  private static final long serialVersionUID = 2612101L;

  /**
   * Held as passed; the shown subclasses hand in their arguments as a new varargs array on each
   * construction.
   */
  private final Object[] values;

  AbstractTuple(Object... values) {
    this.values = values;
  }

  @Override public int size() {
    return values.length;
  }

  @Override @Nullable public Object get(int idx) {
    return values[idx];
  }

  /** The element at {@code idx}, as the type the caller expects. */
  @Nullable <T> T at(int idx) {
    // Unchecked cast, so a wrong expected type fails only where the caller uses the value.
    return Casting.cast(values[idx]);
  }

  /**
   * Compares element by element: the first unequal element decides, and otherwise the shorter
   * tuple sorts first, so (1, 2) precedes (1, 2, 0).
   */
  @Override public int compareTo(Tuple o) {
    final int n = Math.min(size(), o.size());
    for (int i = 0; i < n; i++) {
      final int c = Tuples.compareElement(get(i), o.get(i));
      if (c != 0) {
        return c;
      }
    }
    return Integer.compare(size(), o.size());
  }

  @Override public boolean equals(@Nullable Object o) {
    // The class must match exactly, so an instance of a subclass with equal elements is unequal.
    return o == this || o != null && o.getClass() == getClass() && Arrays.equals(values, ((AbstractTuple) o).values);
  }

  @Override public int hashCode() {
    return Arrays.hashCode(values);
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < values.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(values[i]);
    }
    return sb.append(')').toString();
  }
}
