/*
 * Stores a form as a JPA entity keyed by a random UUID string. Each form holds string key/value
 * pairs and a set of embedded binary attachments, and both are loaded eagerly and ordered by key.
 * The getters for values and attachments create empty insertion-ordered collections when none is
 * set, so putValue, getValue, addAttachment and getAttachment work on a fresh instance without
 * setup. The three timestamp columns are never written by JPA, so their values come only from the
 * database.
 */
package ch.ipi.hello.impl.a.bo;

import ch.ipi.esv.util.bo.base.jpa.SingleStringPK;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.StringNamed;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.OrderBy;

/**
 * Represents data which is persisted to the DB.
 *
 */
@Entity(name = "FORM")
public class FormData extends ReflectiveEqualityObject implements SingleStringPK {

	/**
	 * Each map entry becomes a FORM_DATA row joined by FORM_ID, and the OrderBy on the key makes a
	 * loaded map iterate in key order.
	 */
	@CollectionTable(name = "FORM_DATA", joinColumns = @JoinColumn(name="FORM_ID"))
	@MapKeyColumn(name="FORM_DATA_KEY")
	@Column(name="FORM_DATA_VALUE")
	@ElementCollection(fetch=FetchType.EAGER)
	@OrderBy("FORM_DATA_KEY")
	private Map<String, String> values;

	@CollectionTable(name = "FORM_ATTACHMENT", joinColumns = @JoinColumn(name="FORM_ID"))
	@ElementCollection(fetch=FetchType.EAGER)
	@OrderBy("FORM_ATTACHMENT_KEY")
	private Set<FormAttachment> attachments;

	@Id
	@Column(name = "FORM_ID", columnDefinition = "varchar")
	private String id = UUID.randomUUID().toString();

	@Column(name = "FORM_TYPE")
	private String type;

	@Column(name = "FORM_STATE", columnDefinition = "varchar")
	private String state;

	/**
	 * Because insertable and updatable are false, these columns are set only by the database and
	 * stay null on an instance created in code.
	 */
	@Column(name = "CREATE_DAT", updatable = false, insertable = false)
	private Timestamp createDate;

	@Column(name = "CHANGE_DAT", updatable = false, insertable = false)
	private Timestamp changeDate;

	@Column(name = "LATEST_MODIFICATION_DATE", updatable = false, insertable = false)
	private Timestamp latestModificationDate;

	@CheckForNull
	public String getValue(final String key) {
		return getValues().get(key);
	}

	public void putValue(final String key, final String value) {
		getValues().put(key, value);
	}

	/**
	 * Returns a modifiable map with all the values.
	 */
	@Nonnull
	public Map<String, String> getValues() {
		// If setValues was given null, the next access replaces it with an empty map instead of
		// failing.
		if (values == null) {
			values = Maps.newLinkedHashMap();
		}
		return values;
	}

	public void setValues(final Map<String, String> values) {
		this.values = values;
	}

	/**
	 * Returns the attachment whose name matches the given key or <code>null</code> if not found.
	 *
	 * @param key the key of the attachment
	 * @return the attachment
	 */
	@CheckForNull
	public FormAttachment getAttachment(final String key) {
		// Compares the key with each attachment's getName, which for FormAttachment is its key. It
		// returns the first match in set iteration order, or null when nothing matches, as for an
		// empty set.
		return Iterables.find(getAttachments(),
				Predicates.compose(Predicates.equalTo(key), StringNamed.GET_NAME), null);
	}

	/**
	 * Adds an attachment.
	 *
	 * @param attachment the attachment
	 */
	public void addAttachment(final FormAttachment attachment) {
		getAttachments().add(attachment);
	}

	/**
	 * Returns a modifiable set with all attachments.
	 */
	@Nonnull
	public Set<FormAttachment> getAttachments() {
		if (attachments == null) {
			attachments = Sets.newLinkedHashSet();
		}
		return attachments;
	}

	public void setAttachments(final Set<FormAttachment> attachments) {
		this.attachments = attachments;
	}


	@Override
	public String toString() {
		// Only the attachment count is printed, not the attachment bytes.
		return "FormData values: " + getValues() + ", " + getAttachments().size() +
				" attachments";
	}

	@Override
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
