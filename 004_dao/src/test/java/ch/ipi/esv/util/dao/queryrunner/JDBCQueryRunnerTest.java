/*
 * Tests JDBCQueryRunner's row handlers for large objects on an in-memory H2 table. The table holds
 * CLOB and BLOB values, including null and an empty BLOB. Row handlers are given three ways: the
 * stock clobReader, an AbstractRowHandler subclass using readBlob, and a lambda that wraps
 * clobReader.
 */
package ch.ipi.esv.util.dao.queryrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.dao.jdbc.JDBCSupportTest;
import ch.ipi.esv.util.dao.queryrunner.handler.AbstractRowHandler;
import ch.ipi.esv.util.dao.queryrunner.handler.RowHandlers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JDBCQueryRunnerTest {

	private static DataSource ds;

	@BeforeAll
	static void createTable() throws Exception {
		// Row 2 has null in both columns and row 3 an empty BLOB, to cover the edge cases.
		ds = JDBCSupportTest.h2("queryrunner",
				"create table doc(id int, body clob, data blob)",
				"insert into doc values (1, 'hello', X'010203'), (2, null, null), (3, 'world', X'')");
	}

	@Test
	void rowHandlersReadLargeObjects() {
		final QueryRunner<Object[]> runner = new JDBCQueryRunner(ds);
		// clobReader(0) turns column 0 into a String, and a null CLOB stays null.
		assertEquals(Arrays.asList("hello", null, "world"),
				runner.query("select body from doc where id >= ? order by id", RowHandlers.clobReader(0), new Object[] { 1 }));

		final List<String> blobs = runner.query("select id, data from doc order by id", new AbstractRowHandler<String>() {
			@Override
			protected String handleRow(final List<Object> row) {
				// readBlob gives null for a null BLOB; only the first remaining() bytes of the
				// backing array are printed, so the empty BLOB shows as [].
				final ByteBuffer data = readBlob(row, 1);
				return row.get(0) + ":" + (data == null ? "null" : Arrays.toString(Arrays.copyOf(data.array(), data.remaining())));
			}
		}, null);
		assertEquals(Arrays.asList("1:[1, 2, 3]", "2:null", "3:[]"), blobs);

		// Any function of a row can act as a handler, so clobReader can be composed inline.
		assertEquals(Arrays.asList("HELLO"), runner.query("select body from doc where id = ?",
				row -> RowHandlers.clobReader(0).apply(row).toUpperCase(), new Object[] { 1 }));
	}

	@Test
	void wrongColumnIsNoLargeObject() {
		final QueryRunner<Object[]> runner = new JDBCQueryRunner(ds);
		// Column id holds an integer, not a CLOB, so the cast inside clobReader fails.
		assertThrows(ClassCastException.class, () -> runner.query("select id from doc", RowHandlers.clobReader(0), null));
		// A missing table makes the query fail.
		assertThrows(RuntimeException.class, () -> runner.query("select body from nodoc", RowHandlers.clobReader(0), null));
	}
}
