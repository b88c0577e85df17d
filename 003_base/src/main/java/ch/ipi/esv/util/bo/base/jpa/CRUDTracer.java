/*
 * Logs JPA lifecycle events at TRACE level: the persistence provider calls the four annotated
 * callbacks after insert, load, update and removal, and each hands an operation word and the
 * entity to one private method that writes the entity's ID.
 */
package ch.ipi.esv.util.bo.base.jpa;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.io.Serializable;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRUD (create/read/update/delete) tracer monitoring entities manipulated or loaded and writing the operations as
 * TRACE messages to Logger.
 */
public class CRUDTracer {

    private static final Logger LOG = LoggerFactory.getLogger(CRUDTracer.class);

    /**
     * Both switches are static finals, so they are read once at class initialization and later
     * tunable changes have no effect.
     */
    private static final boolean DISABLED = Tunables.getDisabled(CRUDTracer.class);
    private static final boolean BY_ENTITY = Tunables.getBoolean(CRUDTracer.class, "by_entity", true);

    @PostPersist
    public <K extends Serializable> void createEntity(final Identified<K> entity) {
        this.trace("create", entity);
    }

    @PostLoad
    public <K extends Serializable> void readEntity(final Identified<K> entity) {
        this.trace("read", entity);
    }

    @PostUpdate
    public <K extends Serializable> void updateEntity(final Identified<K> entity) {
        this.trace("update", entity);
    }

    @PostRemove
    public <K extends Serializable> void deleteEntity(final Identified<K> entity) {
        this.trace("delete", entity);
    }

    private <K extends Serializable> void trace(final Object operation, final Identified<K> entity) {
        if (DISABLED) return;

        final Class<?> type = entity.getClass();

        // Per-entity mode logs under a logger named after the runtime entity class, so TRACE can
        // be switched per type, and leaves the class out of the message.
        if (BY_ENTITY) {
            final Logger entityLogger = LoggerFactory.getLogger(type);
            if (entityLogger.isTraceEnabled())
                entityLogger.trace("{}: [{}]", operation, entity.getID());
        } else {
            if (LOG.isTraceEnabled())
                LOG.trace("{}: [{}, {}]", operation, type, entity.getID());
        }
    }
}
