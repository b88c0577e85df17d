/*
 * A list that drops null elements. Each add, addAll and set override checks for null before
 * reaching the backing ArrayList, so these methods never store a null. Reads and removals pass
 * straight through ForwardingList.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.collect.ForwardingList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NullIgnoringList<E> extends ForwardingList<E> implements Serializable {

    private static final long serialVersionUID = -2050826811L;
    private static final int DEFAULT_CAPACITY = 10;
    private List<E> list;

    public NullIgnoringList() {
        this.list = new ArrayList<E>(DEFAULT_CAPACITY);
    }

    public NullIgnoringList(final int initialCapacity) {
        this.list = new ArrayList<E>(initialCapacity);
    }

    /**
     * The capacity counts the nulls in c as well, even though they are skipped.
     */
    public NullIgnoringList(final Collection<? extends E> c) {
        this.list = new ArrayList<E>(c.size());
        for (final E element : c) {
            add(element);   // add() skips nulls
        }
    }

    @Override
    protected List<E> delegate() {
        return list;
    }

    @Override
    public boolean add(final E element) {
        // Returns false for null, as if the list had not changed.
        if (element == null) return false;
        return delegate().add(element);
    }

    @Override
    public void add(final int index, final E element) {
        // A null is ignored silently, without checking the index.
        if (element != null) delegate().add(index, element);
    }

    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        boolean changed = false;
        for (final E element : collection) {
            if (element != null) {
                final boolean added = delegate().add(element);
                if (!changed && added) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends E> collection) {
        boolean changed = false;
        // Non-null elements go to consecutive positions from index in their original order: index
        // 1 with [x, null, y] puts x at 1 and y at 2.
        int insertIndex = index;
        for (final E element : collection) {
            if (element != null) {
                changed = true;
                delegate().add(insertIndex++, element);
            }
        }
        return changed;
    }

    @Override
    public E set(final int index, final E element) {
        // A null leaves the slot unchanged and returns null rather than the old element, with no
        // index check.
        if (element == null) return null;
        return delegate().set(index, element);
    }

}
