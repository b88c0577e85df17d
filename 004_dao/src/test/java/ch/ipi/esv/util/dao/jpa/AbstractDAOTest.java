/*
 * Runs AbstractDAO's CRUD operations on Note entities through a JPA EntityManager in one
 * transaction. Flushing and clearing between phases makes the reads go to the database instead of
 * the persistence context.
 */
package ch.ipi.esv.util.dao.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.dao.AbstractDAO;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

class AbstractDAOTest {

	static class NoteDAO extends AbstractDAO<Note, Integer> {
		NoteDAO(final EntityManager em) {
			super(em, Note.class);
		}
	}

	@Test
	void crudThroughTheEntityManager() {
		// The persistence unit named TEST supplies the database and the Note mapping.
		final EntityManager em = Persistence.createEntityManagerFactory("TEST").createEntityManager();
		final NoteDAO dao = new NoteDAO(em);
		em.getTransaction().begin();
		dao.create(new Note(1, "one"));
		dao.create(new Note(2, "two"));
		dao.create(new Note(3, "three"));
		// Flush then clear, so the following reads load from the database rather than from cached
		// instances.
		dao.flush();
		em.clear();

		assertEquals("two", dao.read(2).text);
		// readMany keeps the requested order 3, 1, 9.
		final List<Note> many = dao.readMany(Arrays.asList(3, 1, 9));
		assertEquals(3, many.size());
		assertEquals("three", many.get(0).text);
		assertEquals("one", many.get(1).text);
		assertNull(many.get(2)); // no entity with ID 9: its position is kept
		assertTrue(dao.exists(3));
		// The transform runs on the entity before it is detached, so its result is plain data.
		assertEquals("THREE", dao.readTransformAndDetach(3, n -> n.text.toUpperCase()));

		dao.update(new Note(1, "uno"));
		assertEquals(1, dao.deleteByID(2));
		assertEquals(0, dao.deleteByID(2)); // already gone: nothing to delete
		dao.flush();
		em.clear();

		assertEquals("uno", dao.read(1).text);
		assertNull(dao.read(2));
		assertFalse(dao.exists(2));
		// Two of the three notes remain after the deletion.
		assertEquals(2, dao.readAll().size());
		em.getTransaction().commit();
	}
}
