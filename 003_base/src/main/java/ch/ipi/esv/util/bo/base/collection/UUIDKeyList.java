package ch.ipi.esv.util.bo.base.collection;

import ch.ipi.esv.util.type.UniversallyUnique;
import ch.ipi.esv.util.type.collection.KeyList;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.util.Objects;
import java.util.RandomAccess;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A list that uses UUIDs and contains only Integers.
 */
public class UUIDKeyList extends IdentifiedList<UUID, Integer> implements RandomAccess, UniversallyUnique{

    /**
     * The id reserved for the shared EMPTY instance; create accepts this id only together with
     * empty keys.
     */
    public static final UUID EMPTY_ID = UUID.fromString("c013b127-e5a0-4fdd-9f28-89986ed29a63");
    public static final UUIDKeyList EMPTY = new UUIDKeyList(EMPTY_ID, Ints.asList());

    private static final long serialVersionUID = 2097904355;

    protected UUIDKeyList() {
        this(ImmutableList.of());
    }

    /**
     * Creates a list with a random UUID.
     */
    protected UUIDKeyList(final Iterable<Integer> keys) {
        this(UUID.randomUUID(), keys);
    }

    protected UUIDKeyList(final UUID id, final Iterable<Integer> keys) {
        super(id, KeyList.copyOf(keys));
    }

    public String getUuid() {
        return Objects.toString(getID());
    }

    /**
     * The id is fixed at construction and is never changed afterwards.
     */
    @Override
    public void setID(final UUID theId) {
        throw new UnsupportedOperationException("UUIDKeyList is immutable");
    }

    /**
     * Convenience method, shorthand for {@link #copyOf(Iterable)}.
     * @param primitiveIntegers
     * @return the list of the given keys
     */
    @Nonnull
    public static UUIDKeyList of(final int... primitiveIntegers) {
        return copyOf(Ints.asList(primitiveIntegers));
    }

    /**
     * Like {@link ImmutableList#copyOf(java.util.Collection)},
     * returns immediately when the {@link Iterable} is a {@link UUIDKeyList}.
     *
     * @param keys
     * @return the list of the given keys
     */
    @Nonnull
    public static UUIDKeyList copyOf(final Iterable<Integer> keys) {
        // An existing UUIDKeyList is returned as is and keeps its id. Any empty iterable maps to
        // EMPTY. All other input gets a new random id.
        return (keys instanceof UUIDKeyList)
                ? (UUIDKeyList) keys
                : (Iterables.isEmpty(keys))
                ? EMPTY
                : new UUIDKeyList(keys);
    }

    /**
     * A UUIDKeyList is immutable - the contained set of keys must not change later
     * when the ID is still used and referenced.
     */
    @Nonnull
    public static UUIDKeyList create(final UUID id, final int... keys) {
        return create(id, Ints.asList(keys));
    }

    @Nonnull
    public static UUIDKeyList create(final UUID id, final Iterable<Integer> keys) {
        // The reserved EMPTY id may only name an empty list. Any other id with empty keys creates
        // a separate empty list, not EMPTY.
        if (id.equals(EMPTY.getID())) {
            if (Iterables.isEmpty(keys)) {
                return EMPTY;
            } else {
                throw new IllegalArgumentException("tried to reuse the uuid of #EMPTY with non-empty list");
            }
        } else {
            return new UUIDKeyList(id, keys);
        }
    }

    /**
     * After deserialization, every empty list is replaced by the shared EMPTY instance, whatever
     * id it carried.
     */
    protected Object readResolve() {
        if(this.isEmpty()) {
            return EMPTY;
        } else {
            return this;
        }
    }

}
