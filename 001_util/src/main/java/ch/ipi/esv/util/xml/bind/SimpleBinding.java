/*
 * Provides a single BindingType whose JAXB context knows only two wrapper classes, Sequence and
 * Mapping, so plain lists and maps can be marshalled without generated bindings. The wrap methods
 * turn any iterable or map into these wrappers. The context covering both is created lazily once
 * and then shared. No schema, content or root element is defined, so those getters return null.
 * Parser factories are delegated to ParserFactory with XML Schema as the language and validate
 * unless told otherwise.
 */
package ch.ipi.esv.util.xml.bind;

import static ch.ipi.esv.util.type.Casting.cast;
import static ch.ipi.esv.util.xml.SchemaLanguage.XML_SCHEMA;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newLinkedHashMap;

import ch.ipi.esv.util.global.buildinfo.Version;
import ch.ipi.esv.util.xml.ParserFactory;
import ch.ipi.esv.util.xml.SchemaLanguage;
import ch.ipi.esv.util.xml.SchemaScope;

import com.google.common.collect.ForwardingList;
import com.google.common.collect.ForwardingMap;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * JAXB annotation driven Bindings implementation to support simple XML binding.
 * 
 */
public enum SimpleBinding implements BindingType {
	INSTANCE;

	@Nonnull
	public static Sequence wrap(Iterable<?> data) {
		// An existing Sequence is returned unchanged, so there is never a wrapper around a
		// wrapper; the map overload does the same for Mapping.
		return data instanceof Sequence
				? (Sequence) data
				: new Sequence(data);
	}

	@Nonnull
	public static Mapping wrap(Map<?, ?> data) {
		return data instanceof Mapping
				? (Mapping) data
				: new Mapping(data);
	}

	@XmlType
	@XmlRootElement
	public static class Sequence extends ForwardingList<Object> implements RandomAccess {
		/**
		 * Each list entry is written as an item element.
		 */
		@XmlElement(name = "item")
		private List<Object> items;

		/**
		 * Required by JAXB
		 */
		public Sequence() {
			this(newArrayList());
		}

		public Sequence(Iterable<?> entries) {
			// Lists go through cast; any other iterable, e.g. a Set, is first copied into a new
			// ArrayList, so the field always holds a List.
			this.items = (entries instanceof List)
					? cast(entries)
					: newArrayList(entries);
		}

		@Override
		protected List<Object> delegate() {
			return items;
		}
	}

	@XmlType
	@XmlRootElement
	public static class Mapping extends ForwardingMap<Object, Object> {
		@XmlElement
		private Map<Object, Object> entries;

		/**
		 * Required by JAXB
		 */
		public Mapping() {
			// The default backing map is a LinkedHashMap, so entries keep their insertion order.
			this(newLinkedHashMap());
		}

		public Mapping(Map<?, ?> entries) {
			this.entries = cast(entries);
		}

		@Override
		protected Map<Object, Object> delegate() {
			return entries;
		}
	}

	private static class ContextHolder {
		private static JAXBContext context;

		/**
		 * Synchronized lazy creation, so concurrent first callers share one context; if
		 * newInstance throws, the field stays null and the next call tries again.
		 */
		public synchronized static JAXBContext getJAXBContext() throws JAXBException {
			if (context == null) {
				context = JAXBContext.newInstance(Mapping.class, Sequence.class);
			}
			return context;
		}
	}

	@Override
	public JAXBContext getJAXBContext() throws JAXBException {
		return ContextHolder.getJAXBContext();
	}

	@Override
	public String getName() {
		return "simple";
	}

	@Override
	public String getDescription() {
		return "JAXB included bindings";
	}

	@Override
	public String getNamespace() {
		// Empty namespace and, further down, null root element name, public ID and schema: these
		// bindings declare none of them.
		return "";
	}

	@Override
	public Version getVersion() {
		return new Version(1, 0, 0);
	}

	@Override
	public String getVersionString() {
		// Derived from getVersion, so the two always agree.
		Version v = getVersion();
		assert v != null;
		return v.toString();
	}

	@Override
	public SchemaScope getScope() {
		return SchemaScope.PRIVATE;
	}

	@Override
	public String getRootElementName() {
		return null;
	}

	@Override
	public String getPublicID() {
		return null;
	}

	@Override
	public String getSystemID() {
		return "urn:jaxb";
	}

	@Override
	public SchemaLanguage getSchemaLanguage() {
		return XML_SCHEMA;
	}

	@Override
	public File getPhysicalSchemaLocation() {
		return null;
	}

	@Override
	public Schema getSchema() {
		return null;
	}

	@Override
	public String getContent() {
		return null;
	}

	@Override
	public InputStream getContentInputStream() {
		return null;
	}

	@Override
	public Reader getContentReader() {
		return null;
	}

	@Override
	public String getPackage() {
		return "javax.xml.bind";
	}

	@Override
	public String getRootElementClassName() {
		return null;
	}

	@Override
	public XMLReader createReader() throws ParserConfigurationException, SAXException {
		// Each no-argument parser factory validates by passing true to its overload.
		return createReader(true);
	}

	@Override
	public XMLReader createReader(boolean validateXML) throws ParserConfigurationException, SAXException {
		return ParserFactory.createReader(XML_SCHEMA, validateXML);
	}

	@Override
	public SAXParser createParser() throws ParserConfigurationException, SAXException {
		return createParser(true);
	}

	@Override
	public SAXParser createParser(boolean validateXML) throws ParserConfigurationException, SAXException {
		return ParserFactory.createParser(XML_SCHEMA, validateXML);
	}

	@Override
	public DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		return createDocumentBuilder(true);
	}

	@Override
	public DocumentBuilder createDocumentBuilder(boolean validateXML) throws ParserConfigurationException {
		return ParserFactory.createDocumentBuilder(XML_SCHEMA, validateXML);
	}

	@Override
	public InputSource createSource(String document) {
		InputSource result = new InputSource();
		// Only a character stream is set, so the source has no system ID for resolving relative
		// references; a null document fails when the StringReader is created.
		result.setCharacterStream(new StringReader(document));
		return result;
	}
}
