/*
 * Works out which fields of a class and its superclasses are excluded from given processing points
 * by their @Exclude annotations, and caches the resulting name arrays per class for equality and
 * toString. A field counts when its @Exclude lists EVERYTHING or every requested point. Names come
 * in order: declared fields first, then each superclass in turn; equal name lists share one cached
 * array.
 */
package ch.ipi.esv.util.type.annotation;

import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.annotation.computation.Pure;
import ch.ipi.esv.util.type.collection.IPICaches;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class Excludes
{
    private static final Set<Skip> EQUALITY_SKIPS = EnumSet.of(Skip.EQUALITY);
    private static final Set<Skip> TO_STRING_SKIPS = EnumSet.of(Skip.TO_STRING);

    /**
     * Equal name lists map to one array instance, so returned arrays are shared between callers
     * and must not be modified.
     */
    private static final LoadingCache<List<String>, String[]> INTERNED_ARRAYS = IPICaches.computer(false, new Function<List<String>, String[]>()
    {
        @Override
        public String[] apply(List<String> names)
        {
            assert names != null;
            int count = names
                .size();
            String[] a = new String[count];
            return names.toArray(a);
        }
    });

    /**
     * Computed once per class from the field annotations of the whole superclass chain.
     */
    private static final LoadingCache<Class<?>, String[]> EQUALITY_EXCLUDES = IPICaches
        .computer(true, new Function<Class<?>, String[]>()
        {
            @Override
            public String[] apply(final Class<?> target)
            {
                assert target != null;
                return getSkippedFieldNames(EQUALITY_SKIPS, target);
            }
        });

    private static final LoadingCache<Class<?>, String[]> TO_STRING_EXCLUDES = IPICaches
        .computer(true, new Function<Class<?>, String[]>()
        {
            @Override
            public String[] apply(final Class<?> target)
            {
                assert target != null;
                return getSkippedFieldNames(TO_STRING_SKIPS, target);
            }
        });

    @Pure
    private static final Function<Field, String> FIELD_NAME = new Function<Field, String>()
    {
        @Override
        public String apply(Field field)
        {
            assert field != null;
            return field.getName();
        }
    };

    private Excludes()
    {
    }

    @Nonnull
    public static String[] getSkippedEqualityFieldNames(Class<?> target)
    {
        return EQUALITY_EXCLUDES
            .getUnchecked(target);
    }

    @Nonnull
    public static String[] getSkippedToStringFieldNames(Class<?> target)
    {
        return TO_STRING_EXCLUDES
            .getUnchecked(target);
    }

    /**
     * The ImmutableList copy turns the lazy transformed view into a value with stable equals and
     * hashCode, as the interning cache key needs.
     */
    @Nonnull
    public static String[] getSkippedFieldNames(final Set<Skip> processingPoints, final Class<?> target)
    {
        List<String> names = ImmutableList
            .copyOf(Iterables.transform(getSkippedFields(processingPoints, target), FIELD_NAME));
        return INTERNED_ARRAYS
            .getUnchecked(names);
    }

    @Lazy
    @Nonnull
    public static Iterable<Field> getSkippedFields(final Set<Skip> processingPoints, final Class<?> target)
    {
        // Copied so the EVERYTHING handling and the recursion below always work on an EnumSet.
        if (!(processingPoints instanceof EnumSet))
            return getSkippedFields(EnumSet
                                        .copyOf(processingPoints), target);
        // EVERYTHING is swapped for all other Skip values, so a field then qualifies only if it
        // names EVERYTHING itself or every other value.
        if (processingPoints
            .contains(Skip.EVERYTHING))
        {
            EnumSet<Skip> skips = EnumSet
                .allOf(Skip.class);
            skips
                .remove(Skip.EVERYTHING);
            return getSkippedFields(skips, target);
        }
        List<Field> fields = Arrays.asList(target
                                        .getDeclaredFields());
        Iterable<Field> onTarget = Iterables.filter(fields, new Predicate<Field>()
        {
            @Override
            public boolean apply(final Field field)
            {
                assert field != null;
                Exclude excluded = field
                    .getAnnotation(Exclude.class);
                if (excluded != null)
                {
                    Set<Skip> skipped = EnumSet
                        .copyOf(Arrays.asList(excluded
                                           .value()));
                    // Example: @Exclude(Skip.TO_STRING) is skipped for TO_STRING_SKIPS but not
                    // EQUALITY_SKIPS; a bare @Exclude defaults to EVERYTHING and is skipped for
                    // both.
                    return skipped
                        .contains(Skip.EVERYTHING) || skipped
                            .containsAll(processingPoints);
                }
                else
                    return false;
            }
        });
        // getSuperclass is null for Object, interfaces and primitives, which ends the walk.
        Class<?> parent = target
            .getSuperclass();
        return parent == null
               ? onTarget
               : Iterables.concat(onTarget, getSkippedFields(processingPoints, parent));
    }
}
