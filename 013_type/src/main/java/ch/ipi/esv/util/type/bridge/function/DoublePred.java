package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A predicate on one double argument
 */
@FunctionalInterface
public interface DoublePred {

	/**
	 * matches the argument
	 * @param value the argument
	 * @return the match result
	 */
	boolean test(double value);
}
