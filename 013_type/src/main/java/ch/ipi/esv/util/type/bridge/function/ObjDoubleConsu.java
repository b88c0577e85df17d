package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An object-double Consumer
 * @param <T> the object type
 */
@FunctionalInterface
public interface ObjDoubleConsu<T> {

	/**
	 * consume an object with a double
	 * @param t the object
	 * @param value the double arg
	 */
	void accept(T t, double value);
}
