/*
 * Exercises JDBCSupport on in-memory H2 databases through a subclass that turns every result row
 * into a list of column values. The tests cover execute and query with and without parameters, and
 * batches that mix plain values with typed Parameters wrappers. They also check how failures
 * report the statement, its parameters and the update-count mismatch. The public h2 helper is
 * shared with the other DAO tests for building their databases.
 */
package ch.ipi.esv.util.dao.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

public class JDBCSupportTest {

	/** Reads every row as a list of its column values. */
	static class Rows extends JDBCSupport<Object, List<List<Object>>> {
		/**
		 * The handler argument is ignored; each row becomes a list of its column values.
		 */
		Rows(final DataSource ds) {
			super(ds);
		}

		@Override
		protected List<List<Object>> handleResultSet(final ResultSet rs, final Object handler) throws SQLException {
			return applyRowHandler(rs, Functions.<List<Object>>identity());
		}
	}

	/** An in-memory H2 database of that name, on which the statements have run. */
	public static DataSource h2(final String name, final String... statements) throws SQLException {
		final JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so tables made here survive for the later connections.
		ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		try (java.sql.Connection c = ds.getConnection(); java.sql.Statement s = c.createStatement()) {
			for (final String statement : statements) {
				s.execute(statement);
			}
		}
		return ds;
	}

	@Test
	void executeBatchAndQueryWithParameters() throws SQLException {
		final Rows rows = new Rows(h2("support"));
		// A DDL statement yields no result, so the Optional is absent.
		assertFalse(rows.execute("create table item(id int primary key, name varchar(20), note clob, created timestamp)", "ddl", null).isPresent());

		final Timestamp created = Timestamp.valueOf("2024-01-01 10:00:00");
		// Wrapped values carry a type hint and optionally a mode: a character stream, a null typed
		// as CLOB, and values typed UNKNOWN. Each row is expected to update exactly one row, and
		// the counts come back one per row.
		final Iterable<Integer> counts = rows.executeBatch("insert into item values (?, ?, ?, ?)", "insert", 2, 1, Arrays.asList(
				new Object[] { 1, "one", Parameters.p(new StringReader("first note"), Parameters.Type.CHARACTER_STREAM), created },
				new Object[] { 2, Parameters.p("two", Parameters.Type.UNKNOWN), Parameters.p(null, Parameters.Type.CLOB), null },
				new Object[] { 3, "three", "third note", Parameters.p(created, Parameters.Type.UNKNOWN, Parameters.Mode.IN) }));
		assertEquals(Arrays.asList(1, 1, 1), ImmutableList.copyOf(counts));

		// The CLOB is cast to varchar so it compares as a String; the row with id 3 is excluded by
		// the parameter 2.
		assertEquals(Arrays.asList(Arrays.asList(1, "one", "first note", created), Arrays.asList(2, "two", null, null)),
				rows.query("select id, name, cast(note as varchar), created from item where id <= ? order by id", "query", new Object[] { 2 }));
		// A select through execute gives a present result, and H2 returns count(*) as a Long,
		// hence 3L.
		assertEquals(Optional.of(Arrays.asList(Arrays.asList(3L))), rows.execute("select count(*) from item", "count", new Object[0]));
		assertFalse(rows.execute("update item set name = ? where id = ?", "update", new Object[] { "uno", 1 }).isPresent());
		assertEquals(Arrays.asList(Arrays.asList("uno")), rows.query("select name from item where id = 1", "query", null));
	}

	@Test
	void failuresNameTheStatement() throws SQLException {
		final Rows rows = new Rows(h2("support_failures"));
		rows.execute("create table item(id int primary key, name varchar(20))", "ddl", null);
		rows.execute("insert into item values (1, 'one')", "insert", null);

		final RuntimeException badColumn = assertThrows(RuntimeException.class,
				() -> rows.query("select nope from item where id = ?", "query", new Object[] { 5 }));
		// The wrapped cause's message names the SQL and its parameters, which makes a failing call
		// traceable.
		assertTrue(badColumn.getCause().getMessage().contains(" Query: select nope from item where id = ? Parameters: [5]"), badColumn::toString);
		// extractFirstSQLException finds the SQLException in the cause chain, and its SQLState is
		// the one H2 reports for the unknown column.
		assertEquals("42S22", rows.extractFirstSQLException(badColumn).get().getSQLState());

		// no row 99: the update count differs from the expected one
		final RuntimeException noRow = assertThrows(RuntimeException.class, () -> rows.executeBatch(
				"update item set name = ? where id = ?", "update", 10, 1, Arrays.<Object[]>asList(new Object[] { "x", 1 }, new Object[] { "y", 99 })));
		// The second row matches no id, so its count of 0 differs from the expected 1 and the
		// batch fails.
		assertTrue(noRow.getCause().getMessage().startsWith("update count verification failure: (expected=1, actual=0)"), noRow::toString);

		// a duplicate key fails the whole statement
		assertThrows(RuntimeException.class, () -> rows.executeBatch("insert into item values (?, ?)", "insert", 10,
				JDBCSupport.EXPECTED_UPDATE_COUNT_NO_CHECK, Arrays.<Object[]>asList(new Object[] { 1, "again" })));
	}
}
