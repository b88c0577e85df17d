package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * {@link DoubleSupplier} correctly declared as a {@code FunctionalInterface}
 */
@FunctionalInterface
public interface DoubleSup {
	/**
	 * Returns a primitive double, so the result is never null.
	 */
	double getAsDouble();
}
