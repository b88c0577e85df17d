package ch.ipi.esv.util.type.enums;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Enums which have an associated value to them should implement this interface.
 *
 * @param <T> value type
 */
public interface ValueBasedEnum<T> {

    /**
     * May be null, so callers must check the result before use.
     */
    @CheckForNull
    T getValue();

    /**
     * Translates a value to an enum, {@code null} if no matching enum value was found. Must never throw
     * an exception for a {@code null} value.
     * @param value value or {@code null}
     * @return matching enum or {@code null}
     */
    @CheckForNull
    ValueBasedEnum<T> valueToEnum(@Nullable final T value);

}
