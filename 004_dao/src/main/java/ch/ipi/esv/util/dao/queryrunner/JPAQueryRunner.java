/*
 * Runs native SQL through a JPA EntityManager with named parameters given as a map. Both public
 * entry points go through select, which creates the native query (optionally mapped to an entity
 * class), binds each map entry by name, fetches the whole result list and converts it with the row
 * handler. The plain query path first turns each raw result into a List, so handlers written for
 * JDBC-style rows also work here. createQuery, setParams, execute and transform are protected
 * hooks that subclasses can override.
 */
package ch.ipi.esv.util.dao.queryrunner;

import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.collection.IPILists;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.Validate;

public class JPAQueryRunner implements QueryRunner<Map<String, Object>> {

	/**
	 * A native query result is an Object[] when it has several columns and a bare value when it
	 * has one. For example, a row [1, "a"] becomes a two-element list backed by that array, and a
	 * lone 42 becomes the single-element list [42].
	 */
	private static final Function<Object, List<Object>> LISTIFY =
		new Function<Object, List<Object>>() {
			@Override public List<Object> apply(Object items) {
				if(items instanceof Object[]) {
					return Arrays.asList((Object[])items);
				} else {
					return Collections.singletonList(items);
				}
			}
		};

	private final EntityManager em;

	@Inject
	public JPAQueryRunner(EntityManager em) {
		Validate.notNull(em);
		this.em = em;
	}

	protected EntityManager getEntityManager() {
		return em;
	}

	protected Query createQuery(String nativeSQL, @Nullable Class<?> mappedClass) {
		if(mappedClass == null) {
			return em.createNativeQuery(nativeSQL);
		} else {
			return em.createNativeQuery(nativeSQL, mappedClass);
		}
	}

	protected void setParams(Query query, @Nullable Map<String, Object> params) {
		// A null map means the query has no parameters, so nothing is bound.
		if(params != null) {
			for(Map.Entry<String, Object> e : params.entrySet()) {
				query.setParameter(e.getKey(), e.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected <R> List<R> execute(Query query) {
		return query.getResultList();
	}

	@Eager
	protected <R, T> List<T> transform(List<R> rows, Function<? super R, T> rowHandler) {
		return IPILists.transformOnce(rows, rowHandler);
	}

	private <M, T> List<T> select(String nativeSQL, @Nullable Class<M> mappedClass, Function<? super M, T> rowHandler, @Nullable Map<String, Object> params) {
		// A null mappedClass selects the unmapped createNativeQuery overload, which yields raw
		// column values instead of entities.
		final Query query = createQuery(nativeSQL, mappedClass);
		setParams(query, params);
		final List<M> results = execute(query);
		return transform(results, rowHandler);
	}

	@Override @Nonnull
	public <T> List<T> query(String nativeSQL, Function<? super List<Object>, T> rowHandler, @Nullable Map<String, Object> params) {
		// Composition applies LISTIFY first and rowHandler second, so the handler always receives
		// a List<Object>.
		return select(nativeSQL, null, Functions.compose(rowHandler, LISTIFY), params);
	}

	@Nonnull
	public <M, T> List<T> mappedQuery(String nativeSQL, Class<M> mappedClass, Function<? super M, T> rowHandler, @Nullable Map<String, Object> params) {
		// With a mapped class, the handler receives instances of that class directly and LISTIFY
		// is not applied.
		return select(nativeSQL, mappedClass, rowHandler, params);
	}

}
