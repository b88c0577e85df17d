package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a function that accepts long arg and returns a long result
 */
@FunctionalInterface
public interface LongUnaryOp {

	/**
	 * Maps one long to another long without boxing either side.
	 */
	long applyAsLong(long operand);
}
