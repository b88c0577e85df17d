package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * a binary operator. Uses a common type for the arguments and the result
 * 
 * @param <T> the operand and result type
 */
@FunctionalInterface
public interface BinaryOp<T> extends BiFunc<T, T, T> {

}
