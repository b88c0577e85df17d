/*
 * Tests IntegerListDAO on an in-memory H2 database, both through its static readList helper and
 * through a subclass that adds an existence query and a row limit. Groups live in one table and
 * their numbers in another, so a group may exist without any numbers.
 */
package ch.ipi.esv.util.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.dao.jdbc.JDBCSupportTest;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IntegerListDAOTest {

	/**
	 * The order by is why group 1's inserted 8, 3, 5 come back as 3, 5, 8.
	 */
	private static final String LIST = "select val from nums where grp = ? order by val";
	private static DataSource ds;

	@BeforeAll
	static void createTables() throws Exception {
		// Group 2 exists but has no numbers; group 42 does not exist at all.
		ds = JDBCSupportTest.h2("integerlist",
				"create table grps(grp int primary key)",
				"create table nums(grp int, val int)",
				"insert into grps values (1), (2), (3)",
				"insert into nums values (1, 8), (1, 3), (1, 5), (3, 7)");
	}

	/** Group 2 exists without numbers; at most two numbers are read. */
	static class GroupDAO extends IntegerListDAO<Integer> {
		GroupDAO() {
			super(ds, "VAL", LIST);
		}

		@Override
		protected String getExistsCheckQuery(final Integer id) {
			// Aliases grp as val, so this query's column has the same label, VAL, that the
			// constructor names.
			return "select grp as val from grps where grp = ?";
		}

		@Override
		protected int getLimit(final Integer id) {
			// With a limit of 2, group 1's three numbers are cut to 3 and 5.
			return 2;
		}
	}

	@Test
	void readList() {
		assertEquals(Arrays.asList(3, 5, 8), IntegerListDAO.readList(ds, "VAL", LIST, 1));
		// A lowercase label works as well, because H2 matches column labels without regard to
		// case.
		assertEquals(Arrays.asList(7), IntegerListDAO.readList(ds, "val", LIST, 3));
		assertEquals(Collections.emptyList(), IntegerListDAO.readList(ds, "VAL", LIST, 42));
		// A label that names no column fails the read.
		assertThrows(RuntimeException.class, () -> IntegerListDAO.readList(ds, "NUMBER", LIST, 1));
	}

	@Test
	void existenceAndLimit() {
		final GroupDAO dao = new GroupDAO();
		assertEquals(Arrays.asList(3, 5), dao.read(1));
		// An existing group without numbers gives an empty list, while the unknown group 42 gives
		// null.
		assertEquals(Collections.emptyList(), dao.read(2));
		assertNull(dao.read(42));
		assertEquals(Arrays.asList(Arrays.asList(7), null), dao.readMany(Arrays.asList(3, 42)));
		assertTrue(dao.exists(2));
		assertFalse(dao.exists(42));
		// The transform sees the limited list, so the size is 2, not 3.
		assertEquals(Integer.valueOf(2), dao.readTransformAndDetach(1, list -> list.size()));
		assertThrows(UnsupportedOperationException.class, dao::readAll);
	}
}
