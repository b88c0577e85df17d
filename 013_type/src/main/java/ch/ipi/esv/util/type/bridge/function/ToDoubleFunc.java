/*
 * Maps one argument of type T to a primitive double result.
 */
package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

@FunctionalInterface
public interface ToDoubleFunc<T> {

	double applyAsDouble(T value);
}
