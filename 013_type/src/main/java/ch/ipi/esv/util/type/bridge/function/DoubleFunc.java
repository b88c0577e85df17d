package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A function accepting one double value, producing type {@code R}
 * 
 * @param <R> the return type
 */
@FunctionalInterface
public interface DoubleFunc<R> {

	/** applies the functions */
	R apply(double value);
}
