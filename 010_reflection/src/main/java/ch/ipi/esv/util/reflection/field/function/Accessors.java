/*
 * Builds Guava Function objects that read a property through a getter Method found by FieldGetter
 * for a class and FieldEnum. The getter is looked up once, when the function is built, so a
 * missing getter fails at once; each apply call then invokes the cached Method.
 */
package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.type.enums.FieldEnum;

import com.google.common.base.Function;
import com.google.common.collect.ComputationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

public class Accessors {

    private Accessors() {

    }

    @Nonnull
    public static <B, V> Function<B, V> getter(final Class<?> clazz, final FieldEnum field) {

        final Method getter = FieldGetter.getGetter(clazz, field);

        if (getter == null) {
            throw new IllegalArgumentException("no getter found");
        }
        return new Function<B, V>() {

            @Override
            public V apply(B instance) {

                try {
                    // Because of erasure, this cast checks nothing, so a wrong V shows up as a
                    // ClassCastException where the caller uses the value.
                    @SuppressWarnings("unchecked")
                    V value = (V) getter.invoke(instance);
                    return value;
                }
                catch (IllegalArgumentException e) {
                    // Each reflection failure is wrapped in an unchecked ComputationException,
                    // because Function.apply cannot declare checked exceptions.
                    throw new ComputationException(e);
                }
                catch (IllegalAccessException e) {
                    throw new ComputationException(e);
                }
                catch (InvocationTargetException e) {
                    throw new ComputationException(e);
                }
            }
        };
    }

    @Nonnull
    public static <B, V> Function<B, V> getter(final Class<B> boClass, final Class<V> valueClass,
        final FieldEnum field) {

        // The two Class arguments only fix B and V for the caller and are never used to check the
        // value.
        return getter(boClass, field);
    }

}
