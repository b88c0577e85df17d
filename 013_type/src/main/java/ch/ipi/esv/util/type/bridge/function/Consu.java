package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A {@link Consumer} which is correctly declared as a {@code FunctionalInterface}
 * 
 * @param <T> the type of the input to the operation
 */
@FunctionalInterface
public interface Consu<T> {

	/** performs the operation on the given argument */
	void accept(T t);
}
