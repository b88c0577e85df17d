/*
 * A minimal JPA entity with an ID and a text, used by AbstractDAOTest.
 */
package ch.ipi.esv.util.dao.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Note {
	@Id Integer id;
	String text;

	/**
	 * JPA needs a no-argument constructor to build instances when it loads them.
	 */
	public Note() {
	}

	Note(final Integer id, final String text) {
		this.id = id;
		this.text = text;
	}
}
