/*
 * In-memory XMLDocument that holds the given CharSequence by reference, with UTF-8 as its encoding
 * name and an optional origin URI.
 */
package ch.ipi.esv.util.xml.doc;

import ch.ipi.esv.util.xml.DocumentType;

import java.io.Serializable;
import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

class XMLValue extends AbstractXMLDocument {

	private static final long serialVersionUID = 407453398L;

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="SE_BAD_FIELD", justification="writeReplace makes it serializable")
	private final CharSequence content;
	@Nullable
	private final URI origin;

	protected XMLValue() {
		// used for deserialization
		super();
		this.content = "deserialized"; // to avoid NonNull warnings
		this.origin = null;
	}
	
	protected XMLValue(DocumentType type, CharSequence content) {
		this(type, content, null);
	}
	
	protected XMLValue(DocumentType type, CharSequence content, @Nullable URI origin) {
		// The encoding name is fixed to UTF-8, so getInputSource always reports it.
		super(type, "UTF-8");
		Validate.notNull(content);
		this.content = content;
		this.origin = origin;
	}

	private Object writeReplace() {
		// A non-serializable sequence such as a CharBuffer is swapped for a String copy before
		// serialization; serializable ones are written as they are.
		if (!(content instanceof Serializable)) {
			return new XMLValue(getType(), content.toString(), origin);
		}
		return this;
	}
	
	@Override
	public URI getOrigin() {
		return origin;
	}
	
	@Override
	public CharSequence getContent() {
		return content;
	}
	
}
