/*
 * Wraps a list in Guava's ForwardingList, which passes every list operation to the delegate, and
 * adds a mutable identifier; equality and hashing combine the list contents with that identifier.
 */
package ch.ipi.esv.util.bo.base.collection;

import ch.ipi.esv.util.bo.base.jpa.Identified;

import com.google.common.collect.ForwardingList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A {@link ForwardingList} combined with {@link Identified}.
 *
 * @see Identified
 * @see ForwardingList
 *
 * @param <I>
 *            the type used for identification
 * @param <E>
 *            the type of the elements contained in this list
 */
public class IdentifiedList<I extends Serializable, E> extends ForwardingList<E> implements Identified<I>, Serializable {

    private static final long serialVersionUID = 2033418740;

    private I id;
    /**
     * The list is stored as given, not copied, so changes made through either reference are
     * visible in both.
     */
    private final List<E> delegate;

    /**
     * Starts with a null id and an empty, modifiable ArrayList.
     */
    public IdentifiedList() {
        this(Lists.newArrayList());
    }

    protected IdentifiedList(final List<E> delegateList) {
        this(null, delegateList);
    }

    protected IdentifiedList(@Nullable final I theId, final List<E> theList) {
        this.id = theId;
        this.delegate = theList;
    }

    @Override
    protected List<E> delegate() {
        return this.delegate;
    }

    @Override
    public I getID() {
        return this.id;
    }

    public void setID(final I theId) {
        this.id = theId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, super.hashCode());
    }

    /**
     * Equal only when the delegated list equality holds and the other object is also an
     * IdentifiedList with an equal id, so a plain list with the same elements is not equal to this
     * one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if(!super.equals(obj)) {
            return false;
        }

        return (obj instanceof IdentifiedList<?, ?>)? Objects.equals(this.id, ((IdentifiedList<?, ?>) obj).id) : false;
    }

}
