package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A function accepting 1 double with no return value
 */
@FunctionalInterface
public interface DoubleConsu {

	/**
	 * Consumes one double for its side effect and returns nothing.
	 */
	void accept(double value);
}
