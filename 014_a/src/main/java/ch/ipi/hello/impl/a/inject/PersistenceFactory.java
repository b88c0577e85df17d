/*
 * Exposes the container-injected entity manager for the HELLO persistence unit and a data source
 * looked up by JNDI name through CDI producer methods, so other beans can inject both.
 */
package ch.ipi.hello.impl.a.inject;

import javax.annotation.Resource;
import javax.enterprise.inject.Produces;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

public final class PersistenceFactory {
    public static final String PERSISTENCE_UNIT_NAME = "HELLO";

    @PersistenceContext(name = PERSISTENCE_UNIT_NAME)
    private EntityManager em;

    @Resource(mappedName = "java:jboss/datasources/dsScratch")
    private DataSource ds;

    private PersistenceFactory() {
    }

    @Produces
    @SuppressWarnings("unused")
    public DataSource getDataSource() {
        return ds;
    }

    @Produces
    @SuppressWarnings("unused")
    public EntityManager getEntityManager() {
        return em;
    }
}
