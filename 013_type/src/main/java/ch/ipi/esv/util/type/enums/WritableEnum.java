package ch.ipi.esv.util.type.enums;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

/**
 * {@code WritableEnum} allows to mark Java enums as read only fields. These enum entries will not get persisted to
 * the database and are read only. Only those values returned by the {@linkplain #writableValues} method get persisted.
 */
public interface WritableEnum {
    /**
     * Delegates to each constant's own isWritable; the assert only fires when assertions are
     * enabled.
     */
    public static final Predicate<WritableEnum> IS_WRITABLE = new Predicate<WritableEnum>() {
        @Override
        public boolean apply(final WritableEnum input) {
            assert input != null;
            return input.isWritable();
        }
    };
    /**
     * Any constant's writableValues serves, so the first one is asked. A class that is not an enum
     * yields an empty array.
     */
    public static final Function<Class<? extends WritableEnum>, WritableEnum[]> WRITABLE_VALUES =
        new Function<Class<? extends WritableEnum>, WritableEnum[]>() {
            @Override
            public WritableEnum[] apply(final Class<? extends WritableEnum> input) {
                assert input != null;
                final WritableEnum[] enumConstants = input.getEnumConstants();
                return enumConstants == null ? new WritableEnum[0] : enumConstants[0].writableValues();
            }
        };

    boolean isWritable();

    WritableEnum[] writableValues();

    WritableEnum[] readOnlyValues();
}
