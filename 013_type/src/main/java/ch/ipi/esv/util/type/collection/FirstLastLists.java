package ch.ipi.esv.util.type.collection;

import com.google.common.collect.ForwardingList;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides implementations for specialised {@link List}s with a stable interface described by {@link FirstLastList}.
 *
 * @see FirstLastList
 */
public class FirstLastLists {

    private FirstLastLists() {
    }

    /**
     * Wraps a {@link LinkedList} as {@link FirstLastList}.
     * <p>
     * Returns a wrapper that delegates access to the underlying first/last methods of the provided {@link LinkedList}.
     *
     * @param list the linked list to wrap
     * @param <E>  the element type
     * @return a list with stable first/last access methods.
     */
    public static <E> FirstLastList<E> wrapLinkedList(LinkedList<E> list) {
        return new LinkedListWrapper<E>(list);
    }

    /**
     * Combines a {@link LinkedList} with Java's {@link Collections#synchronizedList(List)} for synchronised access.
     * <p>
     * Returns a wrapper that delegates calls to a synchronized view of the provided list
     * while direct access to the elements at the first/last positions of the provided list is synchronised
     * on the same mutex via the {@link FirstLastList#getFirst()} and
     * {@link FirstLastList#getLast()} methods.
     *
     * @param list the list to wrap into this synchronized list wrapper.
     * @param <E>  the element type
     * @return a list with synchronised delegate access to the underlying list.
     */
    public static <E> FirstLastList<E> synchronizedLinkedList(LinkedList<E> list) {
        return new SynchronizedLinkedList<E>(list);
    }

    private static class LinkedListWrapper<E> extends ForwardingList<E> implements FirstLastList<E>, Serializable {
        private static final long serialVersionUID = 526425540L;

        private final LinkedList<E> delegate;

        private LinkedListWrapper(LinkedList<E> delegate) {
            this.delegate = delegate;
        }

        @Override
        protected List<E> delegate() {
            return delegate;
        }

        @Override
        public E getFirst() {
            return delegate.getFirst();
        }

        @Override
        public E getLast() {
            return delegate.getLast();
        }

        /**
         * No method here locks. The list itself is handed out as mutex for callers that
         * synchronise externally.
         */
        @Override
        public final Object iterationMutex() {
            return delegate;
        }
    }

    private static class SynchronizedLinkedList<E> extends ForwardingList<E> implements FirstLastList<E>, Serializable {

        private static final long serialVersionUID = 526425540L;

        private final LinkedList<E> unsynchronized;
        private final List<E> synchronizedDelegate;

        private SynchronizedLinkedList(LinkedList<E> unsynchronized) {
            this.unsynchronized = unsynchronized;
            // Collections.synchronizedList locks on the returned wrapper itself, so getFirst,
            // getLast and every delegated call share one lock.
            this.synchronizedDelegate = Collections.synchronizedList(unsynchronized);
        }

        @Override
        protected List<E> delegate() {
            return synchronizedDelegate;
        }

        /**
         * A loop over this list is not atomic by itself; callers must hold this mutex for the
         * whole iteration.
         */
        @Override
        public final Object iterationMutex() {
            return synchronizedDelegate;
        }

        @Override
        public E getFirst() {
            synchronized (iterationMutex()) {
                // The raw list is read only while holding the wrapper's lock; touching
                // unsynchronized anywhere else would bypass that lock.
                return unsynchronized.getFirst();
            }
        }

        @Override
        public E getLast() {
            synchronized (iterationMutex()) {
                return unsynchronized.getLast();
            }
        }
    }

}
