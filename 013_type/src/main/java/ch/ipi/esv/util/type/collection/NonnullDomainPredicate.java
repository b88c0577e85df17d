/*
 * Guava Predicate whose apply declares its input @Nonnull for static checkers.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

public interface NonnullDomainPredicate<T> extends Predicate<T> {
    @Override
    boolean apply(@Nonnull T input);
}
