package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Consume an object with a long value
 * @param <T> the object type
 */
@FunctionalInterface
public interface ObjLongConsu<T> {

	/**
	 * acc with a long
	 * @param t the obj
	 * @param value the long arg
	 */
	void accept(T t, long value);
}
