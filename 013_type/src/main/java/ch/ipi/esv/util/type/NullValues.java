package ch.ipi.esv.util.type;

import com.google.common.base.Defaults;

import javax.annotation.CheckForNull;

/** The values that stand for "nothing" in each type. */
public final class NullValues {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private NullValues() {}

  /** @return the default value of {@code type}: 0, false or '\0' for primitives, else null */
  @CheckForNull public static Object nullValue(Class<?> type) {
    // Guava returns null for every non-primitive type, so callers must handle null.
    return Defaults.defaultValue(type);
  }
}
