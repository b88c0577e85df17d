package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

import com.google.common.base.Function;

/**
 * Functions that accept one argument and return one result. This is a specialized alias for the Guava
 * {@link Function} declared properly as a {@link FunctionalInterface}
 * 
 * @param <T> the type of the input to the function
 * @param <R> the type of the result
 */
@FunctionalInterface
public interface Func<T, R> extends Function<T, R> {

}
