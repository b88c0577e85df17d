package ch.ipi.esv.util.type.enums;

import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

/**
 * Static helpers that split an enum's constants into writable and ReadOnly ones.
 */
public class WritableEnumHelper {

    private WritableEnumHelper() {
    }

    /**
     * Returns the writable constants in declaration order, as an array of the enum's own type.
     */
    public static <E extends WritableEnum> E[] writableValues(final Class<E> enumClass) {
        final Iterable<E> values = Iterables.filter(Lists.newArrayList(enumClass.getEnumConstants()), WritableEnum.IS_WRITABLE);
        return Iterables.toArray(values, enumClass);
    }

    /**
     * Complement of writableValues: every constant lands in exactly one of the two arrays.
     */
    public static <E extends WritableEnum> E[] readOnlyValues(final Class<E> enumClass) {
        final Iterable<E> values = Iterables.filter(Lists.newArrayList(enumClass.getEnumConstants()), Predicates.not(WritableEnum.IS_WRITABLE));
        return Iterables.toArray(values, enumClass);
    }

    /**
     * Determines via reflection whether the enum constant is writable, i.e. its field is not annotated with
     * {@link ReadOnly}.
     * @param concreteEnum WritableEnum instances as {@link Enum Enums}
     * @return {@code true} if not annotated with {@link ReadOnly}
     */
    public static boolean isWritable(final Enum<? extends WritableEnum> concreteEnum) {
        try {
            // Enum constants are public static fields named after the constant, so this field
            // lookup finds their ReadOnly annotation.
            final ReadOnly readonly = concreteEnum.getClass().getField(concreteEnum.name()).getAnnotation(ReadOnly.class);
            return readonly == null;
        } catch (NoSuchFieldException e) {
            // Rethrows the exception unchecked.
            Throwables.propagate(e);
            return true;
        }
    }
}
