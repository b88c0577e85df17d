package ch.ipi.esv.util.dao.crud;

/**
 * The <b>CRUD</b> (create, read, update, delete) operations.
 *
 * @param <E> the entity type
 * @param <P> the primary key type
 */
public interface CRUD<E, P> extends Read<E, P> {

	E create(E entity);

	/**
	 * Writes the whole given state: the tests expect every field, lists included, to be replaced.
	 */
	E update(E entity);

	void delete(E entity);

	/**
	 * Deletes the entity with the given ID.
	 *
	 * @return the number of deleted entities
	 */
	int deleteByID(P id);

}
