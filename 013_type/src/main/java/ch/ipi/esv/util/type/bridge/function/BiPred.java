package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A predicate on 2 arguments
 */
@FunctionalInterface
public interface BiPred<T, U> {

	/**
	 * applies the predicate
	 * @param t the left part to match
	 * @param u the right part to match
	 * @return the match result
	 */
	boolean test(T t, U u);
}
