/*
 * Checks the helpers that pull IDs out of SingleIntegerPK entities and the predicates that test
 * for a null ID. A small entity type with a nullable Integer ID feeds one shared list through
 * both.
 */
package ch.ipi.esv.util.bo.base.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IdentifiedTest {

    static final class Entity implements SingleIntegerPK {
        private final Integer id;

        Entity(final Integer id) {
            this.id = id;
        }

        @Override
        public Integer getID() {
            return this.id;
        }
    }

    /**
     * Holds a null ID and a duplicate 3, so order, duplicates and nulls are all exercised.
     */
    private final List<Entity> entities = Arrays.asList(new Entity(3), new Entity(null), new Entity(1), new Entity(3));

    @Test
    void functionsExtractIDs() {
        // getIDs keeps every element in list order, null and the repeated 3 included.
        assertEquals(Arrays.asList(3, null, 1, 3), IdentifiedFunctions.getIDs(this.entities));
        // The null is dropped and the two 3s collapse, leaving the set {1, 3}.
        assertEquals(ImmutableSet.of(1, 3), IdentifiedFunctions.getNonNullIDs(this.entities));
        assertEquals(Integer.valueOf(7), SingleIntegerPK.GET_ID.apply(new Entity(7)));
    }

    @Test
    void predicatesTellMissingIDs() {
        assertTrue(IdentifiedPredicates.ID_NULL.apply(new Entity(null)));
        assertTrue(IdentifiedPredicates.ID_NULL.apply(null));
        assertFalse(IdentifiedPredicates.ID_NULL.apply(new Entity(1)));
        assertTrue(IdentifiedPredicates.ID_NOT_NULL.apply(new Entity(1)));
        assertFalse(IdentifiedPredicates.ID_NOT_NULL.apply(new Entity(null)));
        assertFalse(IdentifiedPredicates.ID_NOT_NULL.apply(null));
    }
}
