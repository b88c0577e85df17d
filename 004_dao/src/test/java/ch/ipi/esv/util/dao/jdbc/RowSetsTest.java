/*
 * Tests RowSets together with JDBCSupport when a row set factory is given: results can be copied
 * into WebRowSets and written as XML files by listeners. Listeners come either from the query's
 * handler argument or from a thread binding. With neither, the result set is read directly and no
 * file appears. The tests also cover XML round trips and factory lookup.
 */
package ch.ipi.esv.util.dao.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.collection.ThreadBindings;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.MoreFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.sql.RowSetListener;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.WebRowSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RowSetsTest {

	/** Reads the rows through the given row set factory. */
	static class Rows extends JDBCSupport<Object, List<List<Object>>> {
		Rows(final DataSource ds, final RowSetFactory rsf) {
			// Passing a factory lets query results go through row sets when listeners are present.
			super(ds, Optional.of(rsf));
		}

		@Override
		protected List<List<Object>> handleResultSet(final ResultSet rs, final Object handler) throws SQLException {
			return applyRowHandler(rs, Functions.<List<Object>>identity());
		}
	}

	private static final List<List<Object>> ROWS = Arrays.asList(Arrays.asList(1, "one"), Arrays.asList(2, "two"));
	/**
	 * The lookup by "<default>" yields the JDK's own factory, which the factories test asserts is
	 * non-null.
	 */
	private static final RowSetFactory JDK = RowSets.findFactory("<default>");
	private static DataSource ds;

	@BeforeAll
	static void createTable() throws SQLException {
		// The database starts empty; the table is created through Rows so setup uses the code
		// under test.
		ds = JDBCSupportTest.h2("rowsets");
		final Rows rows = new Rows(ds, JDK);
		rows.execute("create table item(id int, name varchar(20))", "ddl", null);
		rows.execute("insert into item values (1, 'one'), (2, 'two')", "insert", null);
	}

	/**
	 * Sorted so the file index used later is stable between calls.
	 */
	private static List<Path> files(final Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.sorted().collect(Collectors.toList());
		}
	}

	@Test
	void listenersPersistResultsAsXML(@TempDir final Path dir) throws Exception {
		final Rows rows = new Rows(ds, JDK);
		final String sql = "select id, name from item order by id";

		// a handler that is a listener
		assertEquals(ROWS, rows.query(sql, new RowSets.WebRowSetPersister(dir), null));
		// One query through a persisting handler writes exactly one XML file.
		assertEquals(1, files(dir).size());

		// listeners bound to the thread
		final RowSetListener bound = new RowSets.WebRowSetPersister(dir);
		// The binding lasts only for the call, and it makes a plain String handler persist a
		// second file.
		assertEquals(ROWS, ThreadBindings.withBindings(ImmutableMap.of(RowSets.ROWSET_LISTENERS_BINDING_KEY, ImmutableList.of(bound)),
				() -> rows.query(sql, "plain", null)));
		assertEquals(2, files(dir).size());
		// Once withBindings returns, no listeners remain bound to the thread.
		assertEquals(RowSets.NO_LISTENERS, RowSets.findDynamicListeners());

		// no listeners: the result set is read directly, nothing is written
		assertEquals(ROWS, rows.query(sql, "plain", null));
		// Without listeners nothing is written, so the count stays at 2.
		assertEquals(2, files(dir).size());

		final Path xml = files(dir).get(0);
		// Persisted files carry this name prefix.
		assertTrue(xml.getFileName().toString().startsWith("jdbc_result_"), xml::toString);
		final WebRowSet read = RowSets.fromXML(JDK, MoreFiles.asByteSource(xml));
		// The row set read back keeps the SQL that produced it.
		assertEquals(sql, read.getCommand());
		// asResultSetHandler with identity reads the row set back as the same rows.
		assertEquals(ROWS, JDBCSupport.asResultSetHandler(Functions.identity()).apply(read));
	}

	@Test
	void xmlRoundTrip() throws Exception {
		final WebRowSet rows;
		try (java.sql.Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select name from item order by id")) {
			// The row set is filled inside the try, so its rows stay readable after the connection
			// closes.
			rows = RowSets.createAndPopulateWebRowSet(JDK, null, rs, RowSets.NO_LISTENERS);
		}
		// Serialising to XML and parsing it again keeps the rows.
		final WebRowSet copy = RowSets.fromXML(JDK, RowSets.toXML(rows));
		assertEquals(Arrays.asList(Arrays.asList("one"), Arrays.asList("two")), JDBCSupport.asResultSetHandler(Functions.identity()).apply(copy));
	}

	@Test
	void factories() {
		assertNotNull(JDK);
		// An unknown class name gives null rather than an exception.
		assertNull(RowSets.findFactory("no.such.RowSetFactory"));
		// the configured default is Oracle's, whose classes are absent here
		assertEquals(RowSets.OracleOJDBC6RowSetFactory.class, RowSets.getDefaultFactory().getClass());
		// Creating a row set with that factory fails with an SQLException.
		assertThrows(SQLException.class, () -> RowSets.getDefaultFactory().createWebRowSet());
	}
}
