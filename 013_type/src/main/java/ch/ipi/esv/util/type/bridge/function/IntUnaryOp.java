package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * an int operator with int args and result
 */
@FunctionalInterface
public interface IntUnaryOp {

	/**
	 * Maps one int to another int without boxing either side.
	 */
	int applyAsInt(int operand);
}
