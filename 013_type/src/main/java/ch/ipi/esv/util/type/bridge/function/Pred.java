package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Functional interface with matching args
 * @param <T> the arg type
 */
@FunctionalInterface
public interface Pred<T> {

	/**
	 * tests the arg
	 * @param t the arg
	 * @return the match result
	 */
	boolean test(T t);
}
