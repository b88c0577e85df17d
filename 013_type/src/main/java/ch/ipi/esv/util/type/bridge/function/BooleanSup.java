package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A supplier for a boolean value
 */
@FunctionalInterface
public interface BooleanSup {

	/**
	 * Returns a primitive boolean, so the result is never null.
	 */
	boolean getAsBoolean();
}
