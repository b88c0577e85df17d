package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents an operation upon two {@code double}-valued operands and producing a
 * {@code double}-valued result.
 */
@FunctionalInterface
public interface DoubleBinaryOp {

	/**
	 * Combines left and right into one double without boxing either operand.
	 */
	double applyAsDouble(double left, double right);
}
