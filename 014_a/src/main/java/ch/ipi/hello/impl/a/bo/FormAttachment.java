package ch.ipi.hello.impl.a.bo;

import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.StringNamed;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Represents the files which are related to forms.
 *
 * @see FormData
 */
@Embeddable
public class FormAttachment extends ReflectiveEqualityObject implements StringNamed {

	@Column(name="FORM_ATTACHMENT_KEY")
	private String key;

	@Column(name="FORM_ATTACHMENT_VALUE")
	private byte[] value;

	@Column(name="FORM_ATTACHMENT_TYPE")
	private String type;

	/**
	 * JPA needs a no-argument constructor to build embeddables when it loads them.
	 */
	public FormAttachment() {
	}

	/**
	 * Only type may be null. Key and value fall under the package's non-null parameter default,
	 * but nothing here checks them.
	 */
	public FormAttachment(final String key, final byte[] value, @Nullable final String type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	/**
	 * The name is the key, so FormData.getAttachment looks up attachments by key.
	 */
	@Override
	public String getName() {
		return getKey();
	}

	/**
	 * Returns the attachment's key.
	 */
	@Nonnull
	public String getKey() {
		return key;
	}

	/**
	 * Sets the attachment's key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Returns the attachment's value.
	 */
	@Nonnull
	public byte[] getValue() {
		return value;
	}

	/**
	 * Sets the attachment's value
	 */
	public void setValue(byte[] value) {
		this.value = value;
	}

	/**
	 * Returns the type of the attachment's value if set or <code>null</code> if not.
	 */
	@CheckForNull
	public String getType() {
		return type;
	}

	/**
	 * Sets the type of the attachment's value.
	 */
	public void setType(@Nullable String type) {
		this.type = type;
	}
}
