/*
 * Supplies ready-made JPA cache query hints as constants: the hints are declared on a placeholder
 * named native query, and at class initialization each constant is looked up by reflection from
 * that annotation.
 */
package ch.ipi.esv.util.bo.base.jpa;

import javax.persistence.NamedNativeQuery;
import javax.persistence.QueryHint;

// Placeholder query only carrying the hints annotation.
@NamedNativeQuery(name = "dummy", query = "select 'dummy'", hints = {
    @QueryHint(name = "org.hibernate.cacheable", value = "true"),
    // use L2 cache during read/write
    @QueryHint(name = "javax.persistence.cache.retrieveMode", value = "CacheRetrieveMode.USE"),
    @QueryHint(name = "javax.persistence.cache.storeMode", value = "CacheStoreMode.USE"),
    // exclude L2 cache
    @QueryHint(name = "javax.persistence.cache.retrieveMode", value = "CacheRetrieveMode.BYPASS"),
    @QueryHint(name = "javax.persistence.cache.storeMode", value = "CacheStoreMode.BYPASS"),
    // refresh cache and store updated value to L2 cache
    @QueryHint(name = "javax.persistence.cache.storeMode", value = "CacheStoreMode.REFRESH")})
public class Hints {
    private Hints() {
        // Not to be instanciated.
    }

    // Each lookup takes a name fragment and a value fragment, so every wanted hint must appear in
    // the annotation above.
    public static final QueryHint RETRIEVE_USE = getHint("retrieve", "USE");
    public static final QueryHint RETRIEVE_BYPASS = getHint("retrieve", "BYPASS");
    public static final QueryHint STORE_USE = getHint("store", "USE");
    public static final QueryHint STORE_BYPASS = getHint("store", "BYPASS");
    public static final QueryHint STORE_REFRESH = getHint("store", "REFRESH");

    private static QueryHint getHint(final String name, final String value) {
        // The first match in declaration order wins; for "store" with "USE", neither the cacheable
        // entry nor the retrieveMode entries contain "store", so the storeMode USE entry is
        // returned.
        for (final QueryHint hint : Hints.class.getAnnotation(NamedNativeQuery.class).hints()) {
            if (hint.name().contains(name) && hint.value().contains(value)) return hint;
        }
        // Thrown during static initialization, this makes the whole class unusable.
        throw new AssertionError("Hints init failed"); // $codepro.audit.disable assertionUsage
    }

}
