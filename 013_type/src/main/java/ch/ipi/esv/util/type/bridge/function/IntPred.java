package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a predicate (boolean-valued function) on an int arg
 */
@FunctionalInterface
public interface IntPred {

	/**
	 * Tests one primitive int, so there is no null argument case.
	 */
	boolean test(int value);
}
