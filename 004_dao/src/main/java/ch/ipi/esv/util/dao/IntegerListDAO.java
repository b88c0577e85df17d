/*
 * Reads a list of integers from one column of a query for a given id, and returns null instead of
 * an empty list when the id is judged not to exist. The handler value given to query is the pair
 * (row limit, column label): prepareStatement applies the fetch size and limit, and
 * handleResultSet reads that column. Subclasses can vary the query, column, limit and parameters
 * per id through the protected getters. readList offers a one-shot read with fixed parameters.
 */
package ch.ipi.esv.util.dao;

import ch.ipi.esv.util.dao.crud.Read;
import ch.ipi.esv.util.dao.jdbc.IntegerListResultSetHandler;
import ch.ipi.esv.util.dao.jdbc.JDBCSupport;
import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.sql.DataSource;

public class IntegerListDAO<P> extends JDBCSupport<Tuple2<Integer, String>, List<Integer>> implements Read<List<Integer>, P> {

	/**
	 * Defaults to 512; used as the default fetch size and as the segment size handed to
	 * readIntegers.
	 */
	protected static final int SEGMENT_SIZE = Tunables.getInteger(IntegerListDAO.class, "segment_size", 512);

	private final int		fetchSize;
	private final String	sqlQuery;
	private final String	columnName;

	public IntegerListDAO(final DataSource ds, final String valueColumn, final String sqlQuery) {
		this(ds, SEGMENT_SIZE, valueColumn, sqlQuery);
	}


	protected IntegerListDAO(final DataSource ds, final int fetchSize, final String valueColumn, final String sqlQuery) {
		super(ds);
		this.fetchSize = fetchSize;
		this.columnName = valueColumn;
		this.sqlQuery = sqlQuery;
	}

	@Nonnull
	protected String getListQuery(final P id) {
		return this.sqlQuery;
	}

	@Nonnull
	protected String getExistsCheckQuery(final P id) {
		return getListQuery(id);
	}

	@Nonnull
	protected String getValueColumn(final P id) {
		return this.columnName;
	}

	@Nonnegative
	protected int getLimit(final P id) {
		return 0;
	}

	@Nonnull
	protected Object[] getQueryParameters(final P id) {
		return new Object[] { id };
	}




	@Override
	protected List<Integer> handleResultSet(final ResultSet rs, final Tuple2<Integer,String> limitAndcolumnLabel) throws SQLException {
		// Reads with the SEGMENT_SIZE constant rather than the instance fetch size.
		return IntegerListResultSetHandler.readIntegers(rs, limitAndcolumnLabel.getSecond(), SEGMENT_SIZE);
	}



	@Override
	protected PreparedStatement prepareStatement(
				final Connection conn, final String sql, final Tuple2<Integer,String> limitAndcolumnLabel)
                            throws SQLException {
		final PreparedStatement ps = super.prepareStatement(conn, sql, limitAndcolumnLabel);
		ps.setFetchSize(this.fetchSize);
		final Integer limit = limitAndcolumnLabel.getFirst();
		if(limit.intValue() > 0) ps.setMaxRows(limit.intValue());
		return ps;
	}






	// ----------------------------------------------------------------------------

	@Override
	public List<Integer> read(final P id) {
		final List<Integer> results = query(getListQuery(id), Tuples.pair(getLimit(id), getValueColumn(id)), getQueryParameters(id));
		// An empty result becomes null only if the existence check fails. When the check query
		// equals the list query the empty list is returned as is, since running it again would
		// give the same empty answer.
		return results.isEmpty() && !emptyExists(id) ? null : results;
	}


	@Override
	public List<List<Integer>> readMany(final Iterable<? extends P> ids) {
		// Copied once so the ids are traversed only once; ImmutableList.copyOf throws on a null
		// id.
		final List<P> idsSnapshot = ImmutableList.<P>copyOf(ids);
		final List<List<Integer>> result = Lists.<List<Integer>>newArrayListWithCapacity(idsSnapshot.size());
		for(final P id : idsSnapshot)
			result.add(read(id));
		return result;
	}


	private boolean emptyExists(final P id) {
		final boolean sameQuery = getListQuery(id).equals(getExistsCheckQuery(id));
		return sameQuery || exists(id);
	}


	@Override
	public boolean exists(final P id) {
		// Runs the check query limited to one row, so any single row means the id exists.
		return !query(getExistsCheckQuery(id), Tuples.pair(1, getValueColumn(id)), getQueryParameters(id)).isEmpty();
	}


	@Override
	public List<Integer> readDetached(final P id) {
		return this.read(id);
	}


	@Override
	public <T> T readTransformAndDetach(final P id, final Function<? super List<Integer>, T> transformer) {
		return transformer.apply(this.read(id));
	}


	@Override
	public List<List<Integer>> readAll() {
		throw new UnsupportedOperationException();
	}




	// ----------------------------------------------------------------------------


	@Nonnull
	public static List<Integer> readList(final DataSource ds, final String valueColumn, final String sqlQuery, final Object... params) {
		// The anonymous subclass binds the given params instead of an id, so the argument to read
		// is ignored. The exists query equals the list query here, so read returns an empty list
		// rather than null.
		final List<Integer> result = new IntegerListDAO<Object>(ds, valueColumn, sqlQuery) {

			@Override
			protected Object[] getQueryParameters(final Object id) {
				return params;
			}
		}.read("notNeeded");
		assert result != null;
		return result;
	}

}
