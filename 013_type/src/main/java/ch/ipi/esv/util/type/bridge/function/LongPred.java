package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a predicate on a long-valued argument
 */
@FunctionalInterface
public interface LongPred {

	/**
	 * Tests one primitive long, so there is no null argument case.
	 */
	boolean test(long value);
}
