package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

import com.google.common.base.Supplier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A functional supplier wrapper. In contrast to {@link Supplier} this can be used as a FunctionalInterface
 * @param <T> the return type
 */
@FunctionalInterface
@SuppressFBWarnings(value = "NM_SAME_SIMPLE_NAME_AS_INTERFACE", justification = "Guava Bridge")
public interface Sup<T> extends Supplier<T> {

}
