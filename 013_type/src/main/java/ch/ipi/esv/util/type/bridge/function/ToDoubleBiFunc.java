/*
 * Maps two arguments, of types T and U, to a primitive double.
 */
package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

@FunctionalInterface
public interface ToDoubleBiFunc<T, U> {

	double applyAsDouble(T t, U u);
}
