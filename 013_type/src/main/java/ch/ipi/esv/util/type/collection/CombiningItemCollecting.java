package ch.ipi.esv.util.type.collection;

import javax.annotation.Nonnull;

/**
 * {@link ItemCollecting} allowing for e.g. bulk (merge) operations.
 */
public interface CombiningItemCollecting<T, C extends ItemCollecting<T, C>> extends ItemCollecting<T, C> {

    /**
     * For efficient bulk operations, add should bulk-add when possible, rather than default one-by-one operations.
     * @return the combined collection
     */
    @Nonnull
    public C combine(C other);
}
