package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An object int consumer
 * @param <T> the object type
 */
@FunctionalInterface
public interface ObjIntConsu<T> {

	/**
	 * consume an object-int
	 * @param t the object
	 * @param value the scalar int
	 */
	void accept(T t, int value);
}
