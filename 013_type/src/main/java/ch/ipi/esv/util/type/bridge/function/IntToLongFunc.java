package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An int valued function producing a long result
 */
@FunctionalInterface
public interface IntToLongFunc {

	/**
	 * apply the function
	 * @param value the int to use
	 * @return the generated long
	 */
	long applyAsLong(int value);
}
