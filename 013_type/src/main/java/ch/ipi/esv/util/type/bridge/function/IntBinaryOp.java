package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An binary operator with 2 int args and an int result
 */
@FunctionalInterface
public interface IntBinaryOp {

	/** apply explicit binary func */
	int applyAsInt(int left, int right);
}
