/*
 * Adjusts an entity manager or a query before use and returns the instance to use, so calls can be
 * chained.
 */
package ch.ipi.esv.util.dao.tune;

import javax.annotation.Nonnull;
import javax.persistence.EntityManager;
import javax.persistence.Query;

public interface JPATuner {

	@Nonnull
	EntityManager tuneEntityManager(EntityManager em);

	@Nonnull
	<T extends Query> T tuneQuery(T q);


}
