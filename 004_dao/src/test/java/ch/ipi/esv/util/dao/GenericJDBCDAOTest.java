/*
 * Drives GenericJDBCDAO against an in-memory H2 database through a Person split over two tables.
 * Each facet (NAME, TAGS) has its own select, insert and delete statement. An extractor turns a
 * Person into a facet map for writing, and a builder turns a filled Context back into a Person
 * when reading. The tests check the full create, read, update, delete cycle, then the rejected
 * cases: a missing ID, a null mandatory column and readAll.
 */
package ch.ipi.esv.util.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.bo.base.jpa.Identified;
import ch.ipi.esv.util.dao.GenericJDBCDAO.Config;
import ch.ipi.esv.util.dao.GenericJDBCDAO.Context;
import ch.ipi.esv.util.dao.GenericJDBCDAO.StatementType;
import ch.ipi.esv.util.dao.jdbc.JDBCSupportTest;

import com.google.common.collect.Range;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GenericJDBCDAOTest {

	/**
	 * Keys of the context map. ID is put there only by prepareReadContext; the extractor never
	 * supplies it.
	 */
	enum Facet { ID, NAME, TAGS }

	static final class Person implements Identified<Integer> {
		final Integer id;
		final String name;
		final List<String> tags;

		Person(final Integer id, final String name, final List<String> tags) {
			this.id = id;
			this.name = name;
			this.tags = tags;
		}

		@Override
		public Integer getID() {
			return this.id;
		}

		/**
		 * Compares all three fields, tag order included, so assertEquals can match a read-back
		 * Person against the one stored.
		 */
		@Override
		public boolean equals(final Object o) {
			return o instanceof Person && Objects.equals(this.id, ((Person) o).id) && Objects.equals(this.name, ((Person) o).name)
					&& Objects.equals(this.tags, ((Person) o).tags);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.id, this.name, this.tags);
		}
	}

	/** A person in two tables: its name, and its tags in their order. */
	static class PersonDAO extends GenericJDBCDAO<Person, Integer, Facet, Context<Facet>> {

		PersonDAO(final DataSource ds) {
			super(ds, config());
		}

		/**
		 * Builds the facet mapping shared by every PersonDAO.
		 */
		private static Config<Person, Integer, Facet, Context<Facet>> config() {
			final Config<Person, Integer, Facet, Context<Facet>> c = GenericJDBCDAO.configure();
			// Yields (id, value) for the two placeholders of the person insert; the index argument
			// is ignored.
			final Config<Person, Integer, Facet, Context<Facet>>.ParamBuilder idAndValue = c.new ParamBuilder() {
				@Override
				protected Object[] build(final Integer id, final Context<Facet> context, final Integer index, final Object value) {
					return params(id, value);
				}
			};
			// Yields (id, index, value) for person_tag, so each tag is stored with its position
			// and read back in that order.
			final Config<Person, Integer, Facet, Context<Facet>>.ParamBuilder idIndexAndValue = c.new ParamBuilder() {
				@Override
				protected Object[] build(final Integer id, final Context<Facet> context, final Integer index, final Object value) {
					return params(id, index, value);
				}
			};
			// NAME must give exactly one row. The TAGS select keeps only idx >= 0, which skips the
			// negative-index row stored for an empty tag list. The builder returns null when NAME
			// is absent, which is how reading an unknown ID yields null.
			return c.withCardinality(Facet.NAME, Range.closed(1, 1))
					.withSelect(Facet.NAME, "select name from person where id = ?", c.id(), row -> row.get(0))
					.withSQL(Facet.NAME, StatementType.INSERT, "insert into person(id, name) values (?, ?)", idAndValue)
					.withSQL(Facet.NAME, StatementType.DELETE, "delete from person where id = ?", c.id())
					.withSelect(Facet.TAGS, "select tag from person_tag where id = ? and idx >= 0 order by idx", c.id(), row -> row.get(0))
					.withSQL(Facet.TAGS, StatementType.INSERT, "insert into person_tag(id, idx, tag) values (?, ?, ?)", idIndexAndValue)
					.withSQL(Facet.TAGS, StatementType.DELETE, "delete from person_tag where id = ?", c.id())
					.withBuilder(ctxt -> ctxt.get(Facet.NAME) == null ? null
							: new Person((Integer) ctxt.get(Facet.ID), (String) ctxt.get(Facet.NAME), GenericJDBCDAOTest.<List<String>>cast(ctxt.get(Facet.TAGS))))
					.withExtractor(p -> {
						// Only NAME and TAGS are extracted; the ID comes from the entity itself.
						final Map<Facet, Object> facets = new HashMap<>();
						facets.put(Facet.NAME, p.name);
						facets.put(Facet.TAGS, p.tags);
						return facets;
					});
		}

		@Override
		protected Context<Facet> emptyContext() {
			// Each context gets its own mutable map, so reads never share state.
			return new Context<>(new HashMap<>());
		}

		@Override
		protected Context<Facet> prepareReadContext(final Integer id) {
			final Context<Facet> ctxt = emptyContext();
			// Seeds the read context with the ID, which the builder later copies into the Person.
			ctxt.put(Facet.ID, id);
			return ctxt;
		}
	}

	/**
	 * Unchecked cast so the builder can hand the TAGS facet to the constructor as a List<String>.
	 */
	@SuppressWarnings("unchecked")
	static <T> T cast(final Object o) {
		return (T) o;
	}

	private static DataSource ds;

	@BeforeAll
	static void createTables() throws Exception {
		// The composite key (id, idx) allows one row per tag position of each person.
		ds = JDBCSupportTest.h2("generic",
				"create table person(id int primary key, name varchar(20) not null)",
				"create table person_tag(id int, idx int, tag varchar(20), primary key(id, idx))");
	}

	@Test
	void createReadUpdateDelete() {
		final PersonDAO dao = new PersonDAO(ds);
		final Person anna = new Person(1, "Anna", Arrays.asList("b", "a", "c"));
		final Person berta = new Person(2, "Berta", Collections.emptyList());
		dao.create(anna);
		dao.create(berta);

		assertEquals(anna, dao.read(1));
		assertEquals(berta, dao.read(2));
		// readMany keeps the requested order and puts null where ID 3 has no person.
		assertEquals(Arrays.asList(berta, null, anna), dao.readMany(Arrays.asList(2, 3, 1)));
		// an empty facet is stored as one row with a negative index
		assertEquals(Arrays.asList(-1), IntegerListDAO.readList(ds, "IDX", "select idx from person_tag where id = ?", 2));

		final Person renamed = new Person(1, "Anne", Arrays.asList("z"));
		// Update replaces both facets: "Anna" with three tags becomes "Anne" with only "z".
		dao.update(renamed);
		assertEquals(renamed, dao.read(1));

		dao.delete(berta);
		assertNull(dao.read(2));
		assertFalse(dao.exists(2));
		assertTrue(dao.exists(1));
		// deleteByID reports one deleted person, even though the rows of two tables are removed.
		assertEquals(1, dao.deleteByID(1));
		assertNull(dao.read(1));
	}

	@Test
	void mistakesAreRejected() {
		final PersonDAO dao = new PersonDAO(ds);
		// no ID, and none can be created
		assertThrows(UnsupportedOperationException.class, () -> dao.create(new Person(null, "Nobody", Collections.emptyList())));
		// the name is mandatory in the table
		assertThrows(RuntimeException.class, () -> dao.create(new Person(7, null, Collections.emptyList())));
		// This configuration defines no way to list every person, so readAll is refused.
		assertThrows(UnsupportedOperationException.class, dao::readAll);
	}
}
