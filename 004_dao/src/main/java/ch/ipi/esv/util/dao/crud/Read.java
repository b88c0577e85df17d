package ch.ipi.esv.util.dao.crud;

import com.google.common.base.Function;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * The reading part of the <b>CRUD</b> operations.
 *
 * @param <E> the entity type
 * @param <P> the primary key type
 */
public interface Read<E, P> {

	/**
	 * Reads the entity with the given ID, or <code>null</code> if there is none.
	 */
	@CheckForNull
	E read(P id);

	/**
	 * Reads the entities for the given IDs, in their order; an ID without an entity gives <code>null</code> at its position.
	 */
	List<E> readMany(Iterable<? extends P> ids);

	/**
	 * May be true while there are no content rows, as for a group without numbers in the list DAO
	 * test.
	 */
	boolean exists(P id);

	/**
	 * Like {@link #read(Object)}, but the entity is detached from its persistence context.
	 */
	@CheckForNull
	E readDetached(P id);

	/**
	 * Reads the entity, transforms it and detaches it afterwards.
	 */
	<T> T readTransformAndDetach(P id, Function<? super E, T> transformer);

	/**
	 * The JDBC-backed DAOs in the tests throw UnsupportedOperationException here.
	 */
	List<E> readAll();

}
