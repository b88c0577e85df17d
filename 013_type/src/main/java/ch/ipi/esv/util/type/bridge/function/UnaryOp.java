package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * a unary operator. Uses a common type for the input and the result.
 * 
 * @param <T> the operand and result type
 */
@FunctionalInterface
public interface UnaryOp<T> extends Func<T, T> {

}
