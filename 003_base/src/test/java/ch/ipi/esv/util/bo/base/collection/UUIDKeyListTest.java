/*
 * Checks that a UUIDKeyList is an immutable list of keys tied to a UUID. The UUID takes part in
 * its own equality, EMPTY is the one shared empty instance, including after deserialization, and
 * misuse such as a reserved id, a changed id or added elements is refused.
 */
package ch.ipi.esv.util.bo.base.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UUIDKeyListTest {

    @Test
    void keysAreIdentifiedByUUID() throws Exception {
        final UUIDKeyList keys = UUIDKeyList.of(5, 2, 9);
        // Seen from the ImmutableList side it is an ordinary list, but its own equals also
        // compares the id, so two lists made by of with the same elements are unequal.
        assertEquals(ImmutableList.of(5, 2, 9), keys);
        // getUuid is the string form of getID.
        assertEquals(keys.getID().toString(), keys.getUuid());
        // Copying a UUIDKeyList returns the same instance.
        assertSame(keys, UUIDKeyList.copyOf(keys));
        assertNotEquals(keys, UUIDKeyList.of(5, 2, 9)); // another random UUID

        final UUID id = UUID.randomUUID();
        // Varargs and list forms give equal lists for the same id; element order still matters.
        assertEquals(UUIDKeyList.create(id, 1, 2), UUIDKeyList.create(id, ImmutableList.of(1, 2)));
        assertNotEquals(UUIDKeyList.create(id, 1, 2), UUIDKeyList.create(id, 2, 1));

        assertSame(UUIDKeyList.EMPTY, UUIDKeyList.of());
        assertSame(UUIDKeyList.EMPTY, UUIDKeyList.create(UUIDKeyList.EMPTY_ID));
        // A deserialized list without elements comes back as EMPTY, whatever id it had.
        assertSame(UUIDKeyList.EMPTY, roundTrip(UUIDKeyList.create(UUID.randomUUID())));
        assertEquals(keys, roundTrip(keys));
    }

    @Test
    void misuseIsRejected() {
        // EMPTY_ID is reserved for the empty list, the id is fixed after creation, and elements
        // cannot be added.
        assertThrows(IllegalArgumentException.class, () -> UUIDKeyList.create(UUIDKeyList.EMPTY_ID, 1));
        assertThrows(UnsupportedOperationException.class, () -> UUIDKeyList.of(1).setID(UUID.randomUUID()));
        assertThrows(UnsupportedOperationException.class, () -> UUIDKeyList.of(1).add(2));
    }

    /**
     * Serializes and deserializes in memory with Java object streams.
     */
    private static Object roundTrip(final Object object) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
