/*
 * Base class for row handlers. The final apply forwards each row list to handleRow, and the static
 * helpers read a column by zero-based index, cast it, and copy Blob or Clob contents into memory.
 */
package ch.ipi.esv.util.dao.queryrunner.handler;

import com.google.common.base.Throwables;
import com.google.common.primitives.Ints;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.CheckForNull;

public abstract class AbstractRowHandler<T> implements RowHandler<T> {

	@Override
	public final T apply(List<Object> row) {
		assert row != null;
		return handleRow(row);
	}

	@CheckForNull
	protected static ByteBuffer readBlob(List<Object> row, int index) {
		try {
			final Blob blob = get(row, index, Blob.class);
			// JDBC LOB positions start at 1. saturatedCast clamps lengths above Integer.MAX_VALUE,
			// and a SQL NULL column yields null rather than an empty buffer.
			return blob == null ? null : ByteBuffer.wrap(blob.getBytes(1L, Ints.saturatedCast(blob.length())));
		} catch(SQLException e) {
			// Function.apply cannot throw checked exceptions, so the SQLException is rethrown as
			// an unchecked one.
			throw Throwables.propagate(e);
		}
	}


	@CheckForNull
	protected static String readClob(List<Object> row, int index) {
		try {
			final Clob clob = get(row, index, Clob.class);
			return clob == null ? null : clob.getSubString(1L, Ints.saturatedCast(clob.length()));
		} catch(SQLException e) {
			throw Throwables.propagate(e);
		}
	}

	@CheckForNull
	protected static <V> V get(List<Object> row, int index, Class<V> type) {
		// Class.cast passes null through and throws ClassCastException when the column holds a
		// different type.
		return type.cast(row.get(index));
	}

	protected abstract T handleRow(List<Object> row);

}
