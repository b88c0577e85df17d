package ch.ipi.esv.util.bo.base.jpa;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Functions extracting identifiers from collections of {@link Identified}.
 */

public class IdentifiedFunctions {

    private IdentifiedFunctions() {
    }

    /**
     * Extracts identifiers from list of {@link Identified}
     *
     * @param identifieds input collection
     * @return list of identifiers
     */
    @Nonnull
    public static <I extends Serializable> List<I> getIDs(final Collection<? extends Identified<I>> identifieds) {
        // Keeps input order, duplicates and null IDs, so the result has the input's size. An empty
        // input gives an empty list, and a null element throws.
        final List<I> ids = Lists.newArrayListWithCapacity(identifieds.size());
        for (final Identified<I> identified : identifieds)
            ids.add(identified.getID());
        return ids;
    }

    /**
     * Extracts all non-null indentifiers from list of {@link Identified}
     *
     * @param identifieds input collection
     * @return set of non-null identifiers
     */
    @Nonnull
    public static <I extends Serializable> Set<I> getNonNullIDs(final Collection<? extends Identified<I>> identifieds) {
        // Drops null IDs and duplicates and keeps no order. A null element still throws on getID.
        final Set<I> ids = Sets.newHashSetWithExpectedSize(identifieds.size());
        for (final Identified<I> identified : identifieds) {
            final I id = identified.getID();
            if (id != null)
                ids.add(id);
        }
        return ids;
    }
}
