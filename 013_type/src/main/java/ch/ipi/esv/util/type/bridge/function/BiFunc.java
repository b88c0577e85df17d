package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A 2-arg {@link BiFunction} which is correctly declared as a {@code FunctionalInterface}
 * 
 * @param <T> the type of the left arg
 * @param <U> the type of the right arg
 * @param <R> the return type
 */
@FunctionalInterface
public interface BiFunc<T, U, R> {

	/**
	 * applies the function
	 * @param t the left input
	 * @param u the right input
	 * @return the function result
	 */
	R apply(T t, U u);
}
