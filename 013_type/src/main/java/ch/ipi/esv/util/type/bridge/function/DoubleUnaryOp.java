package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents an operation on a single {@code double}-valued operand that produces
 * a {@code double}-valued result.  This is the primitive type specialization of
 * {@link UnaryOp} for {@code double}.
 */
@FunctionalInterface
public interface DoubleUnaryOp {

	/**
	 * Maps one double to another without boxing, unlike UnaryOp over Double.
	 */
	double applyAsDouble(double value);
}
