package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents an operation that accepts a single {@code int} -valued argument and
 * returns no result. This is the primitive type specialization of Consu for {@code int}.
 */
@FunctionalInterface
public interface IntConsu {

	/**
	 * Consumes one int for its side effect and returns nothing.
	 */
	void accept(int value);
}
