package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An long binary operation for long args and results
 */
@FunctionalInterface
public interface LongBinaryOp {

	/**
	 * execute the operation
	 * @param left the left arg
	 * @param right the right arg
	 * @return the result
	 */
	long applyAsLong(long left, long right);
}
