package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A 2-arg {@link Consumer} which is correctly declared as a {@code FunctionalInterface}
 * 
 * @param <T> the type of the left arg
 * @param <U> the type of the right arg
 */
@FunctionalInterface
public interface BiConsu<T, U> {

	/** performs the operation on the arguments */
	void accept(T t, U u);
}
