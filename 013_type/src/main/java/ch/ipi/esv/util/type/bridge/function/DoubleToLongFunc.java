package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A double valued function with a long as the result type
 */
@FunctionalInterface
public interface DoubleToLongFunc {

	/** apply function */
	long applyAsLong(double value);
}
