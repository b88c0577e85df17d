package ch.ipi.esv.util.dao.jdbc;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;

/**
 * Reads a list of integers from a {@link ResultSet}.
 */
public class IntegerListResultSetHandler {

	private IntegerListResultSetHandler() {
	}

	/**
	 * Reads the given column of every remaining row. The result set is not closed.
	 *
	 * @param segmentSize the expected number of rows, used as the initial capacity
	 * @return the values, never <code>null</code>
	 */
	@Nonnull
	public static List<Integer> readIntegers(@WillNotClose final ResultSet rs, final String columnLabel, @Nonnegative final int segmentSize) throws SQLException {
		// The capacity is only a hint; more rows than segmentSize just grow the list.
		final List<Integer> result = Lists.newArrayListWithCapacity(segmentSize);
		while (rs.next()) {
			// getInt gives 0 for SQL NULL, so wasNull is needed to tell a null from a real zero.
			final int value = rs.getInt(columnLabel);
			result.add(rs.wasNull() ? null : Integer.valueOf(value));
		}
		return result;
	}

}
