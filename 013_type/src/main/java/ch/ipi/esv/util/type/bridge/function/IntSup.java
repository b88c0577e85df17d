package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a supplier of {@code int} values
 */
@FunctionalInterface
public interface IntSup {

	/** get next value */
	int getAsInt();
}
