package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents an operation that accepts a single {@code long}-valued argument and
 * returns no result. This is the primitive type specialization of
 * {@link Consu} for {@code long}.
 */
@FunctionalInterface
public interface LongConsu {

	/**
	 * Performs this operation on the given argument.
	 */
	void accept(long value);
}
