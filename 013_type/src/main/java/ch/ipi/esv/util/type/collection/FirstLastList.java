package ch.ipi.esv.util.type.collection;

import java.util.List;

/**
 * A merged interface that contains the stable {@link Deque} methods for get first/last element plus a method that provides a
 * mutex object for synchronised list iteration.
 * <p>
 * Together these methods form the stable interface of a specialised {@link List}.
 *
 * @param <E> the element type
 */
public interface FirstLastList<E> extends List<E> {

    /**
     * Get the first element of the list without removing it.
     *
     * @return the first element
     * @throws NoSuchElementException if the list is empty
     */
    E getFirst();

    /**
     * Get the last element of the list without removing it.
     *
     * @return the last element
     * @throws NoSuchElementException if the list is empty
     */
    E getLast();

    /**
     * Get the mutex object for iteration synchronisation.
     *
     * @return the mutex
     * @see Collections#synchronizedList(List)
     * @see Collections#synchronizedCollection(Collection)
     */
    Object iterationMutex();

}
