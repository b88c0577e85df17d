/*
 * Base for JDBC-backed CRUD DAOs on top of JDBCSupport, where subclasses override create, read,
 * readAll, deleteByID and createID, each of which otherwise throws UnsupportedOperationException
 * through unsupported. The other operations are built from these: exists, readMany, readDetached
 * and readTransformAndDetach go through read, delete goes through getID and then deleteByID, and
 * update runs delete before create.
 */
package ch.ipi.esv.util.dao;

import ch.ipi.esv.util.bo.base.jpa.Identified;
import ch.ipi.esv.util.dao.crud.CRUD;
import ch.ipi.esv.util.dao.jdbc.JDBCSupport;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.sql.DataSource;
import javax.sql.rowset.RowSetFactory;

/**
 * JDBC based <b>CRUD</b> base implementation, whose basic operations just throw an {@link UnsupportedOperationException} unless they
 * are overridden.
 * <p/>
 * The derived operations are built on the basic ones: {@link #readMany(Iterable)} reads each ID one by one, {@link #update(Identified)}
 * deletes and creates the entity again, and {@link #delete(Identified)} redirects to {@link #deleteByID(Serializable)}.
 */
public abstract class AbstractJDBCDAO<E extends Identified<P>, P extends Serializable, H, R> extends JDBCSupport<H, R> implements CRUD<E, P> {

	protected AbstractJDBCDAO(final DataSource ds) {
		super(ds);
	}

	protected AbstractJDBCDAO(final DataSource ds, final Optional<RowSetFactory> rsf) {
		super(ds, rsf);
	}

	/**
	 * Throws the exception itself rather than returning it; the return type lets callers write
	 * throw unsupported(...) so the compiler accepts methods that must return a value.
	 */
	protected RuntimeException unsupported(final String method) {
		throw new UnsupportedOperationException(String.format("#%s is not supported", method));
	}

	/**
	 * True when the cardinality allows zero: Range.atLeast(0) gives 0 < 1, so true; Range.all()
	 * has no lower bound, so true; Range.closed(1, 3) gives false.
	 */
	protected static boolean isNullable(final Range<Integer> card) {
		return !card.hasLowerBound() || card.lowerEndpoint() < 1;
	}

	protected static boolean isScalar(final Range<Integer> card) {
		return card.hasUpperBound() && card.upperEndpoint() == 2;
	}

	@Nonnull
	protected Optional<P> getID(final E entity) {
		return Optional.fromNullable(entity.getID());
	}

	@Nonnull
	protected P getOrCreateID(final E entity) {
		final P k = entity.getID();
		// An ID already set on the entity wins; createID is only called when it is null.
		return k == null ? createID(entity) : k;
	}

	@Nonnull
	protected P createID(final E entity) {
		throw unsupported("createId");
	}

	@Override
	public boolean exists(final P id) {
		return read(id) != null;
	}

	@Override
	public E create(final E entity) {
		throw unsupported("create");
	}

	@Override
	public E read(final P id) {
		throw unsupported("read");
	}

	@Override
	public List<E> readAll() {
		throw unsupported("readAll");
	}

	@Override
	public List<E> readMany(final Iterable<? extends P> ids) {
		// The snapshot iterates the IDs only once; Guava's copyOf rejects null elements. Results
		// keep the order of the IDs, one entry per ID.
		final List<P> idsSnapshot = ImmutableList.copyOf(ids);
		final List<E> result = Lists.newArrayListWithCapacity(idsSnapshot.size());
		for (P id : idsSnapshot) {
			result.add(read(id));
		}
		return result;
	}

	@Override
	public E readDetached(final P id) {
		return read(id);
	}

	@Override
	public <T> T readTransformAndDetach(final P id, final Function<? super E, T> transformer) {
		return transformer.apply(read(id));
	}

	@Override
	public E update(final E entity) {
		// When the entity has no ID, delete does nothing and only create runs.
		delete(entity);
		return create(entity);
	}

	@Override
	public int deleteByID(final P id) {
		throw unsupported("deleteByID");
	}

	@Override
	public void delete(final E entity) {
		final Optional<P> key = getID(entity);
		if (key.isPresent()) {
			deleteByID(key.get());
		}
	}

}
