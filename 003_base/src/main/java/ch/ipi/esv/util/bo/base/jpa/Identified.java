package ch.ipi.esv.util.bo.base.jpa;

import java.io.Serializable;

/**
 * Interface exposing ID getter and marking an (entity) object as identified
 *
 * @param <I> type by which identified
 */
public interface Identified<I extends Serializable> {
    /**
     * The ID may be null; the helper functions and predicates handle that case.
     */
    public I getID();
}
