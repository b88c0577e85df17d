/*
 * Shared base for XML documents whose text comes from the subclass's getContent or getReader. It
 * turns that text into encoded bytes for files, streams and channels, and into readers, SAX input
 * sources and StAX readers. It also checks the text against the document type's schema. Every
 * reading path starts from a fresh getReader call, so the content is read again for each reader,
 * source or validation. The StAX reader methods without a flag validate first, through validate
 * and the type's javax Schema, and then parse the text with a factory that is always built the
 * same way. validateWithStAX is a separate path in which a stax2 reader checks the text while
 * reading it.
 */
package ch.ipi.esv.util.xml.doc;

import ch.ipi.esv.util.io.EncodingUtil;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.xml.CatalogResourceResolver;
import ch.ipi.esv.util.xml.DocumentType;
import ch.ipi.esv.util.xml.DocumentTypes;
import ch.ipi.esv.util.xml.ParserFactory;
import ch.ipi.esv.util.xml.SchemaLanguage;

import com.google.common.io.CharSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.Validate;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.validation.XMLValidationException;
import org.codehaus.stax2.validation.XMLValidationSchema;
import org.codehaus.stax2.validation.XMLValidationSchemaFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractXMLDocument extends ReflectiveEqualityObject implements XMLDocument {
	
	private static final long serialVersionUID = 1161119981L;

	@Nonnull
	private final DocumentType type;

	@Nonnull
	private final String encoding;

	protected AbstractXMLDocument() {
		// used for deserialization
		this.type = DocumentTypes.GENERIC;
		this.encoding = "deserialized";
	}
	
	/**
	 * A null type or encoding fails here with Validate's NullPointerException, rather than later
	 * in getEncoding or getInputSource.
	 */
	protected AbstractXMLDocument(DocumentType type, String encoding) {
		Validate.notNull(type);
		Validate.notNull(encoding);
		
		this.type = type;
		this.encoding = encoding;
	}

	@Override
	public DocumentType getType() {
		return type;
	}

	@Nonnull
	private SchemaLanguage getSchemaLanguage() {
		SchemaLanguage schemaLanguage = type.getSchemaLanguage();
		assert schemaLanguage != null;
		return schemaLanguage;
	}

	@Nonnull
	private String getStAXSchemaLanguage() {
		SchemaLanguage schemaLanguage = type.getSchemaLanguage();
		String result = schemaLanguage == null ? null : schemaLanguage.getStAXValue();
		if (result == null) {
			throw new RuntimeException("Found no StAX schema language");
		}
		return result;
	}

	protected Charset getEncoding() {
		// Resolves the stored name on each call; an unknown or illegal name surfaces here as
		// Charset.forName's unchecked exception.
		return Charset.forName(encoding);
	}

	@Override
	public void saveToUTF8File(File destination) throws IOException {
		saveToFile(destination, EncodingUtil.UTF8);
	}

	@Override
	public void saveToFile(File destination, Charset destinationEncoding) throws IOException {
		// The stream is closed after writing; the whole content is encoded in memory first, see
		// asEncodedBuffer.
		try (final FileOutputStream out = new FileOutputStream(destination)) {
			writeToChannel(out.getChannel(), destinationEncoding);
		}
	}

	@Override
	public void write(@WillNotClose Writer destination) throws IOException {
		CharSequence c = getContent();
		destination.append(c);
	}

	@Override
	public void writeAsUTF8toStream(@WillNotClose OutputStream destination) throws IOException {
		writeToStream(destination, EncodingUtil.UTF8);
	}
	
	@Override
	public void writeToStream(@WillNotClose OutputStream destination, Charset destinationEncoding) throws IOException {
		writeToChannel(Channels.newChannel(destination), destinationEncoding);
	}
	
	/**
	 * Does not close the channel; for writeToStream the channel wraps the caller's stream.
	 */
	protected void writeToChannel(@WillNotClose WritableByteChannel outChannel, Charset destinationEncoding) throws IOException {
		ByteBuffer data = asEncodedBuffer(destinationEncoding);
		// A channel may accept only part of the buffer per write, so the loop repeats until every
		// byte is out.
		while (data.hasRemaining()) {
			outChannel.write(data);
		}
	}
	
	/**
	 * The whole text is encoded into one buffer at once, so an encoding failure is thrown as
	 * CharacterCodingException before any byte reaches the destination.
	 */
	protected ByteBuffer asEncodedBuffer(Charset destinationEncoding) throws CharacterCodingException {
		return (EncodingUtil.createStrictEncoder(destinationEncoding))
			.encode(asCharBuffer());
	}
	
	@Nonnull
	protected CharBuffer asCharBuffer() {
		// A CharBuffer content is handed out itself, not duplicated, so encoding it moves that
		// buffer's position; other sequences are wrapped as a read-only buffer.
		CharSequence c = getContent();
			return (c instanceof CharBuffer)
				? (CharBuffer)c
				: CharBuffer.wrap(c);
	}

	@Override
	public String toString() {
		CharSequence c = getContent();
		return c.toString();
	}
	
	@Override
	public CharSource getCharSource() {
		// Each openStream call returns a new reader from getReader, so the source can be read
		// repeatedly.
		return new CharSource() {
			@Override
			public Reader openStream() {
				return AbstractXMLDocument.this.getReader();
			}
		};
	}

	@Override
	public Reader getReader() {
		CharSequence c = getContent();
		// A CharBuffer content is read through a duplicate rewound to position 0, so each reader
		// starts at the beginning and the original's position is untouched; e.g. after an encode
		// has moved the position to the end, the duplicate still reads every character.
		if (c instanceof CharBuffer) {
			CharBuffer viewBuffer = ((CharBuffer)c).duplicate();
			viewBuffer.rewind();
			return new CharBufferReader(viewBuffer);
		} else {
			// Other sequences are copied to a String first.
			return new StringReader(c.toString());
		}
	}

	@Override
	public InputSource getInputSource() {
		InputSource i = new InputSource();
		// Because a character stream is set, SAX parsers read it directly, so this encoding name
		// does not drive decoding.
		i.setEncoding(encoding);
		i.setCharacterStream(getReader());
		// Public and system IDs come from the document type, giving the parser a base for
		// resolving relative references.
		i.setPublicId(type.getPublicID());
		i.setSystemId(type.getSystemID());
		return i;
	}

	@Override
	public SAXSource getSource(boolean validateXML) throws ParserConfigurationException, SAXException {
		// The flag goes to the type's reader factory; the text comes from a fresh reader.
		return new SAXSource(type.createReader(validateXML), getInputSource());
	}

	@Override
	public XMLEventReader getEventReader() throws XMLStreamException {
		// Defaults to validating, which runs validate on the whole text before the reader is
		// created.
		return getEventReader(true);
	}
	
	@Override
	public XMLEventReader getEventReader(boolean validateXML) throws XMLStreamException {
		// With validateXML true the schema check runs first on its own reader, and any failure is
		// thrown as XMLStreamException before parsing starts.
		XMLInputFactory inputFactory = createInputFactory(validateXML);
		return inputFactory.createXMLEventReader(getReader());
	}

	@Override
	public XMLStreamReader getStreamReader() throws XMLStreamException {
		return getStreamReader(true);
	}
	
	@Override
	public XMLStreamReader getStreamReader(boolean validateXML) throws XMLStreamException {
		XMLInputFactory inputFactory = createInputFactory(validateXML);
		return inputFactory.createXMLStreamReader(getReader());
	}
	
	@Override
	public XMLEventReader getFilteredEventReader(EventFilter eventFilter) throws XMLStreamException {
		return getFilteredEventReader(eventFilter, true);
	}
	
	@Override
	public XMLEventReader getFilteredEventReader(EventFilter eventFilter, boolean validateXML) throws XMLStreamException {
		XMLInputFactory inputFactory = createInputFactory(validateXML);
		XMLEventReader eventReader = inputFactory.createXMLEventReader(getReader());
		return inputFactory.createFilteredReader(eventReader, eventFilter);
	}

	@Override
	public XMLStreamReader getFilteredStreamReader(StreamFilter streamFilter) throws XMLStreamException {
		return getFilteredStreamReader(streamFilter, true);
	}
	
	@Override
	public XMLStreamReader getFilteredStreamReader(StreamFilter streamFilter, boolean validateXML) throws XMLStreamException {
		XMLInputFactory inputFactory = createInputFactory(validateXML);
		XMLStreamReader streamReader = inputFactory.createXMLStreamReader(getReader());
		return inputFactory.createFilteredReader(streamReader, streamFilter);
	}

	/**
	 * Validate against the schema of this document's type, if it has one.
	 * @throws IOException
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 */
	@Override
	public void validate() throws SAXException, IOException, ParserConfigurationException {
		// A type without a schema makes this a no-op, so a true validation flag on the reader
		// methods then checks nothing.
		Schema schema = type.getSchema();
		if (schema!=null) {
			Validator validator = schema.newValidator();
			
			// use a catalog XML resolver for redirects
			validator.setResourceResolver(CatalogResourceResolver.getInstance());
			
			// getSource(true) also asks the type for a validating SAX reader, in addition to the
			// Schema validator.
			SAXSource source = getSource(true);
			validator.validate(source);
		}
	}
	
	private XMLInputFactory createInputFactory(boolean validateXML) throws XMLStreamException {
		checkValidationForStAX(validateXML);
		// The factory always gets false here; any validation has already been done by
		// checkValidationForStAX.
		return ParserFactory.createInputFactory(getSchemaLanguage(), false);
	}
	
	/**
	 * Wraps each of validate's three checked exceptions in XMLStreamException so the StAX methods
	 * keep their single declared exception.
	 */
	private void checkValidationForStAX(boolean validateXML) throws XMLStreamException {
		if (validateXML) {
			try {
				validate();
			} catch (SAXException e) {
				throw new XMLStreamException(e);
			} catch (IOException e) {
				throw new XMLStreamException(e);
			} catch (ParserConfigurationException e) {
				throw new XMLStreamException(e);
			}
		}
	}
	
	/**
	 * Validate with a Woodstox/StAX ValidationSchema.
	 * @throws XMLStreamException 
	 */
	@Override
	public void validateWithStAX() throws XMLStreamException {
		XMLValidationSchemaFactory schemaFactory = XMLValidationSchemaFactory.newInstance(getStAXSchemaLanguage());
		// The schema text comes from the type's content reader, with its public and system IDs for
		// resolving references.
		XMLValidationSchema validationSchema = 
				schemaFactory.createSchema(type.getContentReader(),
						type.getPublicID(), type.getSystemID());
		
		// Unlike createInputFactory, this factory is created with true.
		XMLInputFactory2 inputFactory2 = ParserFactory.createInputFactory2(getSchemaLanguage(), true);
		XMLStreamReader2 streamReader = (XMLStreamReader2)inputFactory2.createXMLStreamReader(getReader());
		if (streamReader==null) {
			throw new RuntimeException("Can't get XMLStreamReader2 for validation");
		}
		// Attached before any next call, so checking covers the document from its start.
		streamReader.validateAgainst(validationSchema);
		try {
			// reading through the document triggers the validation
			while (streamReader.hasNext()) {
				streamReader.next();
			}
		} catch (XMLValidationException e) {
			throw new XMLStreamException(e);
		} finally {
			streamReader.close();
		}
	}
	
	/**
	 * Reader over a CharBuffer view; reading advances only the view's position.
	 */
	private static class CharBufferReader extends Reader {
		
		private final CharBuffer viewBuffer;

		CharBufferReader(CharBuffer viewBuffer) {
			super();
			this.viewBuffer = viewBuffer;
		}

		@Override
		public int read(char[] cbuf, int off, int len) {
			if (viewBuffer.hasRemaining()) {
				// Copies at most what is left: e.g. len 8 with 3 remaining copies 3 and returns 3,
				// and the next call returns -1; len 0 with text left returns 0.
				int cnt = Math.min(len, viewBuffer.remaining());
				viewBuffer.get(cbuf, off, cnt);
				return cnt;
			} else {
				return -1;
			}
		}

		@Override
		public void close() {
			// no-op
		}
	}
	
}
