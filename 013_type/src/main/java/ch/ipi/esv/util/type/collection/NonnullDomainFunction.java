/*
 * Guava Function whose apply declares its input @Nonnull for static checkers.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

public interface NonnullDomainFunction<F, T> extends Function<F, T> {
    @Override
    T apply(@Nonnull F input);
}
