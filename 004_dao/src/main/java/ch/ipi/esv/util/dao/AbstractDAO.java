package ch.ipi.esv.util.dao;

import ch.ipi.esv.util.bo.base.jpa.Changeable;
import ch.ipi.esv.util.bo.base.jpa.Createable;
import ch.ipi.esv.util.bo.base.jpa.Replaceable;
import ch.ipi.esv.util.dao.crud.CRUD;
import ch.ipi.esv.util.dao.transaction.TransactionInfo;
import ch.ipi.esv.util.dao.tune.JPATuners;
import ch.ipi.esv.util.logging.LogMessage;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an abstract base implementation of the <b>CRUD</b> operations on top of a JPA {@link EntityManager}. It uses a {@link Class}
 * parameter to determine the entity name used in the generated queries and the type used for reads.
 *
 * @param <E> The entity type, that is used in this context
 * @param <P> The primary key type, that is used in this context
 */
public abstract class AbstractDAO<E, P> implements CRUD<E, P> {

	protected static final String READ_MANY_IDS_PARAM = "ids";

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDAO.class);

	@Nonnull
	private final EntityManager entityManager;
	@Nonnull
	private final Class<? extends E> type;

	@SuppressWarnings("unchecked")
	protected AbstractDAO(final EntityManager entityManager, final Class<? extends E> type) {
		// A null manager or type fails here at construction rather than at the first query.
		Validate.notNull(entityManager, "No entity manager given");
		Validate.notNull(type, "No type given");
		// The manager is passed through the current tuner once and only the result is kept, so
		// every operation in this class uses the tuned manager.
		this.entityManager = JPATuners.applyCurrentTuner(entityManager);
		this.type = type;
	}

	/**
	 * Activates the Hibernate-specific query caching on the given query and returns it.
	 */
	@Nonnull
	@SuppressWarnings("SpellCheckingInspection")
	protected Query withCaching(final Query q) {
		// This hint is specific to Hibernate. Under JPA, a provider ignores hints it does not
		// know, so elsewhere this has no effect.
		q.setHint("org.hibernate.cacheable", true);
		return q;
	}

	/**
	 * Delivers the entity manager, that this instance is based on and may be used in concrete implementations to perform queries.
	 */
	@Nonnull
	protected EntityManager getEntityManager() {
		return entityManager;
	}

	@Nonnull
	protected <T> List<T> getResults(final Query query) {
		// Each query goes through the current tuner before it runs, the same way the entity
		// manager does at construction.
		return JPATuners.applyCurrentTuner(query).getResultList();
	}

	@CheckForNull
	@SuppressWarnings("unchecked")
	protected E getResult(final Query query) {
		try {
			// Only the no-result case becomes null. A result with more than one row still throws
			// NonUniqueResultException.
			return (E) JPATuners.applyCurrentTuner(query).getSingleResult();
		} catch (NoResultException ignored) {
			return null;
		}
	}

	@CheckForNull
	protected E detach(@Nullable final E e) {
		// A null input is passed through, so callers can chain this directly on a read that may
		// find nothing.
		if (e != null) {
			entityManager.detach(e);
		}
		return e;
	}

	/**
	 * @see EntityManager#flush()
	 */
	public void flush() {
		entityManager.flush();
	}

	/**
	 * Gives back the entity name, based on the real entity type.
	 */
	@Nonnull
	public String getEntityName() {
		return type.getSimpleName();
	}

	/**
	 * Gives back the one character substitute, based on the real entity name,
	 * that can be used as alias for a (JPA) entity in queries.
	 * In this implementation it's just the lowercase of the first character of the entity name.
	 */
	@Nonnull
	public String getEntitySubstitute() {
		// The alias is the first letter of the simple class name in lower case, using an English
		// locale so the result does not depend on the default locale. For example, Order gives o.
		return getEntityName().toLowerCase(Locale.ENGLISH).substring(0, 1);
	}

	/**
	 * Gives back the JPA2 cache of the entity manager factory behind this implementation.
	 */
	@Nonnull
	protected Cache getCache() {
		return entityManager.getEntityManagerFactory().getCache();
	}

	protected boolean isCached(final P id) {
		// A new predicate is built on each call, so it always checks against the factory's current
		// cache.
		return CachingPredicate.create(getCache(), type).apply(id);
	}

	protected boolean areAllCached(final Iterable<? extends P> ids) {
		return Iterables.all(ids, CachingPredicate.create(getCache(), type));
	}

	protected void evict(final P id) {
		getCache().evict(type, id);
	}

	protected void evictAll() {
		getCache().evict(type);
	}

	@Override
	public E create(E entity) {
		entityManager.persist(entity);
		return entity;
	}

	/**
	 * Works like {@link #create(Object)}, but additionally sets the create fields, if the entity is a {@link Createable}.
	 * See {@link #setCreateFields(Createable, TransactionInfo)} for more details.
	 */
	@Nonnull
	public E create(final E entity, final TransactionInfo transactionInfo) {
		// Entities that are not Createable are persisted without any audit fields being set.
		if (entity instanceof Createable) {
			setCreateFields((Createable) entity, transactionInfo);
		}
		entityManager.persist(entity);
		return entity;
	}

	/**
	 * Finds the entity with the given ID, or <code>null</code> if there is none.
	 */
	@Override
	public E read(P id) {
		return entityManager.find(type, id);
	}

	/**
	 * Reads the entities for the given IDs. Unless {@link #useQueryForReadMany(List)} says otherwise, this is done with one
	 * {@link #readManyQuery()}, else with a {@link #read(Object)} for each ID. For no IDs the empty list is returned.
	 *
	 * @param ids Needs to be distinct list of IDs with a pre-defined iteration order.
	 */
	@Override
	public List<E> readMany(final Iterable<? extends P> ids) {
		// The input is copied once so it is only iterated once. The copy fixes the order of the
		// result, and ImmutableList.copyOf rejects null IDs with a NullPointerException.
		final List<P> idsSnapshot = ImmutableList.copyOf(ids);
		if (idsSnapshot.isEmpty()) {
			return ImmutableList.of();
		}
		// The result has one slot per ID, in input order. An ID with no entity gets null in its
		// slot.
		return useQueryForReadMany(idsSnapshot) ? readManyWithQuery(idsSnapshot) : readManyWithLoop(idsSnapshot);
	}

	/**
	 * Returns <code>true</code> when the given IDs should be read with one query, or <code>false</code> in case of single reads
	 * for each ID. By default a query is used unless all IDs are cached. You can override this method in your concrete
	 * DAO implementation to control the strategy for all instances of it.
	 */
	protected boolean useQueryForReadMany(final List<P> ids) {
		// When every ID is in the second-level cache, single finds are served from the cache. When
		// even one ID is missing, a single IN query is cheaper than several database round trips.
		return !areAllCached(ids);
	}

	@Nonnull
	private List<E> readManyWithLoop(final List<P> ids) {
		final List<E> result = Lists.newArrayListWithCapacity(ids.size());
		for (final P id : ids) {
			final E entry = read(id);
			result.add(entry); // always add null to maintain list positions
		}
		return result;
	}

	@Nonnull
	private List<E> readManyWithQuery(final List<P> ids) {
		final Query query = readManyQuery();
		query.setParameter(READ_MANY_IDS_PARAM, ids);
		final List<E> found = getResults(query);
		final PersistenceUnitUtil util = entityManager.getEntityManagerFactory().getPersistenceUnitUtil();
		// This lookup relies on the provider's identifier being equal to the caller's ID under
		// equals and hashCode. A duplicate ID in the input gets the same entity in each of its
		// slots.
		final Map<Object, E> byId = new HashMap<Object, E>();
		for (final E entity : found) {
			byId.put(util.getIdentifier(entity), entity);
		}
		final List<E> result = Lists.newArrayListWithCapacity(ids.size());
		for (final P id : ids) {
			result.add(byId.get(id)); // always add null to maintain list positions
		}
		return result;
	}

	/**
	 * Creates the query reading all entities whose ID is in the list bound to {@link #READ_MANY_IDS_PARAM}.
	 */
	@Nonnull
	protected Query readManyQuery() {
		final String eNs = getEntitySubstitute();
		// This assumes the identifier attribute is named id. For Order the query is "SELECT o FROM
		// Order o WHERE o.id IN (:ids)".
		final String jpql = "SELECT " + eNs + " FROM " + getEntityName() + " " + eNs + " WHERE " + eNs + ".id IN (:" + READ_MANY_IDS_PARAM + ')';
		return entityManager.createQuery(jpql);
	}

	/**
	 * @see #detach(Object)
	 */
	@Override
	public E readDetached(P id) {
		return detach(read(id));
	}

	/**
	 * Reads the entity, transforms it and detaches it afterwards.
	 * This is for the cases, when DTO transformation on the result can be done and the actual entity class itself is not needed anymore.
	 */
	@Override
	public <T> T readTransformAndDetach(P id, Function<? super E, T> transformer) {
		// If nothing is found, the transformer receives null.
		E e = read(id);
		try {
			return transformer.apply(e);
		} finally {
			// Detaching happens in finally, so the entity leaves the persistence context even when
			// the transformer throws.
			detach(e);
		}
	}

	/**
	 * Works like {@link #read(Object)}, but logs on debug level when no entity is found.
	 */
	@CheckForNull
	public E readWithLogging(P id) {
		final E result = read(id);
		if (result == null) {
			LOG.debug("No result found for {} with ID {}", type.getName(), id);
		}
		return result;
	}

	/**
	 * Reads all entities with the {@link #readAllQuery()}.
	 */
	@Override
	public List<E> readAll() {
		return getResults(readAllQuery());
	}

	/**
	 * Creates a simple query for reading out all entity data.
	 *
	 * @return The dynamic query, that returns all entities of this type.
	 */
	@Nonnull
	protected Query readAllQuery() {
		final String eNs = getEntitySubstitute();
		final String jpql = "SELECT " + eNs + " FROM " + getEntityName() + " " + eNs;
		return entityManager.createQuery(jpql);
	}

	/**
	 * This method delivers the single result of {@link #readOneQuery()}, or <code>null</code> if there is none.
	 */
	@CheckForNull
	public E readOne() {
		return getResult(readOneQuery());
	}

	/**
	 * Method to return the query for the {@link #readOne()} method. Concrete DAOs have to override it.
	 *
	 * @throws UnsupportedOperationException Always in this implementation.
	 */
	@Nonnull
	protected Query readOneQuery() {
		// Subclasses that call readOne must override this method.
		throw new UnsupportedOperationException("Implement the query to read one entity in your DAO");
	}

	@Override
	public boolean exists(P id) {
		// Checking existence loads the full entity, or takes it from the cache.
		return read(id) != null;
	}

	@Override
	public E update(E entity) {
		return entityManager.merge(entity);
	}

	/**
	 * Works as {@link #update(Object)}, but additionally sets change fields, if the entity is a {@link Changeable}.
	 */
	@Nonnull
	public E update(final E entity, final TransactionInfo transactionInfo) {
		if (entity instanceof Changeable) {
			setChangeFields((Changeable) entity, transactionInfo);
		}
		return entityManager.merge(entity);
	}

	@Override
	public void delete(E entity) {
		entityManager.remove(entity);
	}

	@Override
	public int deleteByID(P id) {
		E entity = read(id);
		if (entity == null) {
			// A missing entity is only logged as a warning, and the caller gets a count of 0
			// instead of an exception.
			LogMessage.ID_1001.warn(LOG, type, id);
			return 0;
		}
		delete(entity);
		return 1;
	}

	/**
	 * A query version of {@link #deleteByID(Object)}.
	 *
	 * @return The number of deleted rows
	 */
	@Nonnegative
	@SuppressWarnings("SpellCheckingInspection")
	public int deleteByIDWithQuery(P id) {
		// The entity is never loaded, so JPA remove cascades and lifecycle callbacks do not run.
		// Entities already in the persistence context are not updated by this bulk delete.
		final String eNs = getEntitySubstitute();
		final String field = eNs + ".id";
		final String jpql = "DELETE FROM " + getEntityName() + " " + eNs + " WHERE " + field + "=:id";
		final Query query = entityManager.createQuery(jpql);
		query.setParameter("id", id);
		final int result = query.executeUpdate();
		if (result == 0) {
			LogMessage.ID_1001.warn(LOG, type, id);
		}
		return result;
	}

	/**
	 * Creates the named query with the given name.
	 *
	 * @param queryName Named query definition
	 * @return The created <code>Query</code>
	 */
	@Nonnull
	public Query createNamedQuery(final String queryName) {
		return entityManager.createNamedQuery(queryName);
	}

	/**
	 * Creates the named query with the given name and result class and binds the given parameters to the positions 1, 2, ... .
	 */
	@Nonnull
	public <T> TypedQuery<T> createNamedQuery(final String queryName, final Class<T> resultClass, final Object... params) {
		final TypedQuery<T> query = entityManager.createNamedQuery(queryName, resultClass);
		for (int i = 0; i < params.length; i++) {
			// Positional JPA parameters start at 1, so params[0] binds to ?1, params[1] binds to
			// ?2, and so on.
			query.setParameter(1 + i, params[i]);
		}
		return query;
	}

	/**
	 * Does select the next number coming from the given sequence.
	 *
	 * @return The next value of the given sequence, or <code>null</code> if there is no result
	 */
	@CheckForNull
	public Integer selectNextSequenceNumber(final String sequenceName) {
		final String nativeQuery = "SELECT NEXT VALUE FOR " + sequenceName;
		final Query query = entityManager.createNativeQuery(nativeQuery);
		List<?> results = query.getResultList();
		if (results != null && !results.isEmpty()) {
			// The value is parsed from its text form, so it works whether the driver returns
			// Integer, Long or BigInteger. A value outside the int range throws
			// NumberFormatException.
			return Integer.valueOf(results.get(0).toString());
		}
		return null;
	}

	/**
	 * Starts a new {@link EntityTransaction transaction}, unless one is already active.
	 */
	public void beginTransaction() {
		final EntityTransaction transaction = entityManager.getTransaction();
		// If a transaction is already active, this does nothing, so nested callers join the outer
		// transaction.
		if (!transaction.isActive()) transaction.begin();
	}

	/**
	 * Commits the {@link EntityTransaction transaction}, if one is active.
	 */
	public void commitTransaction() {
		final EntityTransaction transaction = entityManager.getTransaction();
		// If no transaction is active, this does nothing, so calling it more than once is
		// harmless.
		if (transaction.isActive()) transaction.commit();
	}

	/**
	 * Sets the <b>createTime</b> and <b>createUserID</b> fields from the given transaction info.
	 */
	public void setCreateFields(final Createable createable, final TransactionInfo transactionInfo) {
		Validate.notNull(createable, "Createable must not be null");
		checkTransactionInfo(transactionInfo);
		createable.setCreateTime(transactionInfo.getTransactionTime());
		createable.setCreateUserID(transactionInfo.getUserID());
	}

	/**
	 * Sets the <b>changeTime</b> and <b>changeUserID</b> fields from the given transaction info.
	 */
	public void setChangeFields(final Changeable changeable, final TransactionInfo transactionInfo) {
		Validate.notNull(changeable, "Changeable must not be null");
		checkTransactionInfo(transactionInfo);
		changeable.setChangeTime(transactionInfo.getTransactionTime());
		changeable.setChangeUserID(transactionInfo.getUserID());
	}

	/**
	 * Sets the <b>replaceTime</b> and <b>replaceUserID</b> fields from the given transaction info.
	 */
	public void setReplaceFields(final Replaceable replaceable, final TransactionInfo transactionInfo) {
		Validate.notNull(replaceable, "Replaceable must not be null");
		checkTransactionInfo(transactionInfo);
		replaceable.setReplaceTime(transactionInfo.getTransactionTime());
		replaceable.setReplaceUserID(transactionInfo.getUserID());
	}

	/**
	 * A missing time or user ID fails before any field is written, so an audit pair is never half
	 * set.
	 */
	private void checkTransactionInfo(final TransactionInfo transactionInfo) {
		Validate.notNull(transactionInfo, "Transaction info must not be null");
		Validate.notNull(transactionInfo.getTransactionTime(), "Transaction time must be set");
		Validate.notNull(transactionInfo.getUserID(), "User ID must be set");
	}

}
