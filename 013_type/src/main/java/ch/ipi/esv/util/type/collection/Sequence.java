/*
 * Linked sequence cell: a first element, and the rest or null when none.
 */
package ch.ipi.esv.util.type.collection;

import javax.annotation.CheckForNull;

public interface Sequence<T> {
    T getFirst();

    @CheckForNull
    Sequence<T> getRest();
}
