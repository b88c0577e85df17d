/*
 * Holds XML text of a given DocumentType, either in memory as a CharSequence or as a file with a
 * charset name, and serves it as a Guava CharSource, as readers, as SAX and StAX input, and as
 * bytes or characters written elsewhere. When a file is set it takes precedence: getContent and
 * getReader go back to the file on every call, and equality, hashing, writing and toString all
 * read through them. Validation uses the type's Schema through SAX, or a StAX2 validation schema
 * built from the type. The StAX getters run that full validation as a separate pass over the text
 * before they build their own reader.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.io.CharacterIOUtil;
import ch.ipi.esv.util.io.EncodingUtil;

import com.google.common.io.CharSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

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

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.validation.XMLValidationException;
import org.codehaus.stax2.validation.XMLValidationSchema;
import org.codehaus.stax2.validation.XMLValidationSchemaFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML document with typed content.
 */
public class XMLDocument extends CharSource implements Serializable {
    private static final long serialVersionUID = 1622795244L;

    private static final int HASH_PRIME = 37;

    /**
     * Supplies the root element name, schema, schema language, public and system IDs, and parser
     * creation; most methods dereference it without a null check.
     */
    private DocumentType type;

    /**
     * In-memory text, left null for file-backed documents; writeReplace replaces it with a
     * serializable value before the object is written.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "writeReplace makes it serializable")
    private CharSequence content;

    /**
     * When non-null, getContent and getReader ignore content and reopen this file each time, so
     * changes to the file show up in later reads.
     */
    private File contentFile;

    /**
     * Charset name used to decode the file and reported on the InputSource; it also takes part in
     * equals and hashCode.
     */
    private String encoding;

    /**
     * Leaves every field null, so getContent returns null until setContent is called.
     */
    protected XMLDocument() {
    }

    protected XMLDocument(final DocumentType type, final CharSequence content) {
        this.type = type;
        this.content = content;
        // Every in-memory document records UTF-8 whatever decoder produced its text, so two
        // documents with equal text and type compare equal.
        encoding = "UTF-8"; // TODO Make Charset
    }

    protected XMLDocument(final DocumentType type, final File contentFile, final Charset encoding) {
        this.type = type;
        this.contentFile = contentFile;
        // Only the charset name is kept; a null charset fails here with a NullPointerException.
        this.encoding = encoding.name();
    }

    public static final XMLDocument fromCharacters(final DocumentType type, final CharSequence document) {
        return new XMLDocument(type, document);
    }

    public static final XMLDocument fromReader(final DocumentType type, @WillNotClose final Reader document) throws IOException {
        // Reads the whole reader into a String; the reader stays open for the caller to close.
        final String chars = CharacterIOUtil.toString(document);
        assert chars != null;
        return new XMLDocument(type, chars);
    }

    public static final XMLDocument fromUTF8InputStream(final DocumentType type, @WillNotClose final InputStream document) throws IOException {
        return fromInputStream(type, document, EncodingUtil.createStrictUTF8Decoder());
    }

    public static XMLDocument fromInputStream(final DocumentType type, @WillNotClose final InputStream document, final CharsetDecoder decoder) throws IOException {
        // InputStreamReader uses the given decoder as configured, so its malformed-input action
        // decides whether bad bytes fail or are replaced.
        return fromReader(type, new InputStreamReader(document, decoder));
    }

    public static final XMLDocument fromUTF8File(final DocumentType type, final File source) throws IOException {
        return fromFile(type, source, EncodingUtil.createStrictUTF8Decoder());
    }

    public static final XMLDocument fromFile(final DocumentType type, final File source, final CharsetDecoder decoder) throws IOException {
        // Nothing is read yet; a missing or unreadable file shows up later as a RuntimeException
        // from getReader or getContent.
        return new XMLDocument(type, source, decoder.charset());
    }

    @Nonnull
    public XMLDocument withAttachedStylesheet(final String xsltHref) {
        final String r = type.getRootElementName();

        // Without a root element name the same instance is returned unchanged; otherwise the
        // result is a new in-memory document, even when this one is file-backed.
        return r == null ? this : fromCharacters(type, Preambles.attachStylesheet(xsltHref, r, getContent()));
    }

    public DocumentType getType() {
        return type;
    }

    /**
     * Only the in-memory field changes; a document with a file still reads from that file.
     */
    protected void setContent(final CharSequence content) {
        this.content = content;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = HASH_PRIME * result + (type == null ? 0 : type.hashCode());
        final CharSequence text = getContent();
        // Hashing the String form makes a CharBuffer and a String with the same text hash alike,
        // matching equals, which compares text across CharSequence classes.
        result = HASH_PRIME * result + (text == null ? 0 : text.toString().hashCode());
        result = HASH_PRIME * result + (encoding == null ? 0 : encoding.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final XMLDocument other = (XMLDocument) obj;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (encoding == null) {
            if (other.encoding != null)
                return false;
        } else if (!encoding.equals(other.encoding))
            return false;
        // With neither text nor file here, the result depends only on whether the other document's
        // in-memory field is null.
        if (content == null && contentFile == null) {
            return other.content == null;
        }
        // Both in memory: a String "ab" and a StringBuilder "ab" differ in class and so compare by
        // text and are equal; with the same class, that class's own equals decides.
        if (this.content != null && other.content != null) {
            if (!this.content.getClass().equals(other.content.getClass())) {
                return this.content.toString().equals(other.content.toString());
            } else {
                return this.content.equals(other.content);
            }
        }
        // At least one side is file-backed, so both texts are loaded fully and compared as
        // Strings.
        return this.getContent().toString().equals(other.getContent().toString());
    }

    public void saveToUTF8File(final File destination) throws IOException {
        saveToFile(destination, Charset.forName("UTF-8"));
    }

    public void saveToFile(final File destination, final Charset destinationEncoding) throws IOException {
        // A file-backed document is streamed through a reader into the writer, re-encoding it
        // without holding the whole text in memory.
        if (contentFile != null) {
            try (final Reader reader = getReader(); final Writer writer = new FileWriterWithEncoding(destination, destinationEncoding)) {
                IOUtils.copy(reader, writer);
            }
        } else {
            // In-memory text is encoded all at once and written through the file's channel; the
            // try closes the stream and with it the channel.
            try (final FileOutputStream out = new FileOutputStream(destination)) {
                writeToChannel(out.getChannel(), destinationEncoding);
            }
        }
    }

    public void write(@WillNotClose final Writer destination) throws IOException {
        // toString loads a file-backed document fully before writing.
        destination.write(toString());
    }

    public void writeAsUTF8toStream(@WillNotClose final OutputStream destination) throws IOException {
        writeToStream(destination, Charset.forName("UTF-8"));
    }

    public void writeToStream(@WillNotClose final OutputStream destination, final Charset destinationEncoding) throws IOException {
        // The wrapping channel is not closed, so the caller's stream stays open.
        writeToChannel(Channels.newChannel(destination), destinationEncoding);
    }

    private void writeToChannel(@WillNotClose final WritableByteChannel outChannel, final Charset destinationEncoding) throws IOException {
        // Charset.encode replaces characters the target charset cannot map, rather than failing.
        final ByteBuffer data = destinationEncoding.encode(java.nio.CharBuffer.wrap(getContent()));
        // A channel write may take only part of the buffer, so writing repeats until nothing
        // remains.
        while (data.hasRemaining())
            outChannel.write(data);
    }

    /**
     * Serialization calls this before writing and it changes this instance: file text is loaded
     * into content, and a CharBuffer, which is not Serializable, becomes a String.
     */
    private Object writeReplace() {
        if (contentFile != null) {
            content = getContent();
        } else if (!(content instanceof Serializable)) {
            content = content.toString();
        }
        return this;
    }

    @Override
    public String toString() {
        return getContent().toString();
    }

    public CharSequence getContent() {
        // Read failures surface as an unchecked RuntimeException wrapping the IOException.
        if (contentFile != null) {
            try (final Reader in = getReader()) {
                return IOUtils.toString(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return content;
    }

    /**
     * Guava's CharSource methods open a fresh Reader through here for each operation.
     */
    public Reader openStream() {
        return getReader();
    }

    public Reader getReader() {
        if (contentFile != null) {
            try {
                // The caller owns and must close the returned reader; a Charset-based
                // InputStreamReader replaces malformed bytes instead of throwing.
                final InputStream inputStream = new BufferedInputStream(new FileInputStream(contentFile));
                return new InputStreamReader(inputStream, Charset.forName(encoding));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            if (content instanceof java.nio.CharBuffer) {
                // A duplicate view leaves the shared buffer's position untouched.
                final java.nio.CharBuffer viewBuffer = ((java.nio.CharBuffer) content).duplicate();
                // Rewinding starts the reader at index zero even if the shared buffer's position
                // has moved on; its limit still bounds what is read.
                viewBuffer.rewind();
                return new CharBufferReader(viewBuffer);
            } else {
                return new StringReader(content.toString());
            }
        }
    }

    public File getFile() {
        return contentFile;
    }

    /**
     * Each instance reads its own buffer view, so several readers over one document do not disturb
     * one another.
     */
    private static class CharBufferReader extends Reader {
        private final java.nio.CharBuffer viewBuffer;

        CharBufferReader(final java.nio.CharBuffer viewBuffer) {
            this.viewBuffer = viewBuffer;
        }

        @Override
        public int read(final char[] cbuf, final int off, final int len) {
            if (viewBuffer.hasRemaining()) {
                // Copies at most len chars, for example 4 of 10 remaining, and reports -1 only
                // once the view is empty.
                final int cnt = Math.min(len, viewBuffer.remaining());
                viewBuffer.get(cbuf, off, cnt);
                return cnt;
            } else {
                return -1;
            }
        }

        @Override
        public void close() {
        }
    }

    public InputSource getInputSource() {
        final InputSource result = new InputSource();
        // Since a character stream is set, SAX parsers read characters directly and the encoding
        // is only informational.
        result.setEncoding(encoding);
        result.setCharacterStream(getReader());
        result.setPublicId(type.getPublicID());
        // The type's identifiers let the parser resolve relative references and match catalog
        // entries.
        result.setSystemId(type.getSystemID());
        return result;
    }

    public SAXSource getSource(final boolean validateXML) throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        // The XMLReader comes from the document type and validates when the flag is set.
        return new javax.xml.transform.sax.SAXSource(type.createReader(validateXML), getInputSource());
    }

    public javax.xml.stream.XMLEventReader getEventReader() throws javax.xml.stream.XMLStreamException {
        // These one-argument overloads default to validating, so a full validation pass precedes
        // the returned reader.
        return getEventReader(true);
    }

    public javax.xml.stream.XMLEventReader getEventReader(final boolean validateXML) throws javax.xml.stream.XMLStreamException {
        checkValidationForStAX(validateXML);
        final javax.xml.stream.XMLInputFactory inputFactory = ParserFactory.createInputFactory(getSchemaLanguage(), false);
        // Each call opens a new Reader, separate from the one validation used.
        return inputFactory.createXMLEventReader(getReader());
    }

    public javax.xml.stream.XMLStreamReader getStreamReader() throws javax.xml.stream.XMLStreamException {
        return getStreamReader(true);
    }

    public javax.xml.stream.XMLStreamReader getStreamReader(final boolean validateXML) throws javax.xml.stream.XMLStreamException {
        checkValidationForStAX(validateXML);
        final javax.xml.stream.XMLInputFactory inputFactory = ParserFactory.createInputFactory(getSchemaLanguage(), false);
        return inputFactory.createXMLStreamReader(getReader());
    }

    public javax.xml.stream.XMLEventReader getFilteredEventReader(final javax.xml.stream.EventFilter eventFilter) throws javax.xml.stream.XMLStreamException {
        return getFilteredEventReader(eventFilter, true);
    }

    public javax.xml.stream.XMLEventReader getFilteredEventReader(final javax.xml.stream.EventFilter eventFilter, final boolean validateXML)
            throws javax.xml.stream.XMLStreamException {
        checkValidationForStAX(validateXML);
        final javax.xml.stream.XMLInputFactory inputFactory = ParserFactory.createInputFactory(getSchemaLanguage(), false);
        final javax.xml.stream.XMLEventReader eventReader = inputFactory.createXMLEventReader(getReader());
        // The filtered reader wraps the plain one and skips the events the filter rejects.
        return inputFactory.createFilteredReader(eventReader, eventFilter);
    }

    public javax.xml.stream.XMLStreamReader getFilteredStreamReader(final javax.xml.stream.StreamFilter streamFilter) throws javax.xml.stream.XMLStreamException {
        return getFilteredStreamReader(streamFilter, true);
    }

    public javax.xml.stream.XMLStreamReader getFilteredStreamReader(final javax.xml.stream.StreamFilter streamFilter, final boolean validateXML)
            throws javax.xml.stream.XMLStreamException {
        checkValidationForStAX(validateXML);
        final javax.xml.stream.XMLInputFactory inputFactory = ParserFactory.createInputFactory(getSchemaLanguage(), false);
        final javax.xml.stream.XMLStreamReader streamReader = inputFactory.createXMLStreamReader(getReader());
        return inputFactory.createFilteredReader(streamReader, streamFilter);
    }

    /**
     * Runs validate as its own pass and wraps its three checked exception types so StAX callers
     * only need to handle XMLStreamException.
     */
    private void checkValidationForStAX(final boolean validateXML) throws javax.xml.stream.XMLStreamException {
        if (validateXML) {
            try {
                validate();
            } catch (SAXException e) {
                throw new javax.xml.stream.XMLStreamException(e);
            } catch (IOException e) {
                throw new javax.xml.stream.XMLStreamException(e);
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                throw new javax.xml.stream.XMLStreamException(e);
            }
        }
    }

    @Nonnull
    private SchemaLanguage getSchemaLanguage() {
        // The assertion is only checked when assertions are enabled at runtime.
        final SchemaLanguage schemaLanguage = type.getSchemaLanguage();
        assert schemaLanguage != null;
        return schemaLanguage;
    }

    public void validate() throws org.xml.sax.SAXException, IOException, javax.xml.parsers.ParserConfigurationException {
        final Schema schema = type.getSchema();
        // A type without a Schema counts as valid, and this returns without reading the document.
        if (schema != null) {
            final Validator validator = schema.newValidator();
            // Lets references from the schema or document be resolved through the catalog.
            validator.setResourceResolver(CatalogResourceResolver.getInstance());
            validator.validate(getSource(true));
        }
    }

    public void validateWithStAX() throws javax.xml.stream.XMLStreamException {
        // Null when the type or its schema language is missing, which is reported as a
        // RuntimeException.
        final String schemaLanguage = getStAXSchemaLanguage();
        if (schemaLanguage == null)
            throw new RuntimeException("Found no schema language");

        final org.codehaus.stax2.validation.XMLValidationSchemaFactory schemaFactory =
                org.codehaus.stax2.validation.XMLValidationSchemaFactory.newInstance(schemaLanguage);

        // The validation schema is read from the type's own content reader and identifiers.
        final org.codehaus.stax2.validation.XMLValidationSchema validationSchema = schemaFactory.createSchema(type.getContentReader(),
                type.getPublicID(), type.getSystemID());

        final org.codehaus.stax2.XMLInputFactory2 inputFactory2 = ParserFactory.createInputFactory2(getSchemaLanguage(), true);
        // The cast needs the factory to produce a StAX2 reader; any other kind fails here with a
        // ClassCastException.
        final org.codehaus.stax2.XMLStreamReader2 streamReader = (org.codehaus.stax2.XMLStreamReader2) inputFactory2.createXMLStreamReader(getReader());
        if (streamReader == null)
            throw new RuntimeException("Can't get XMLStreamReader2 for validation");

        // Validation must be attached before any event is read, so the loop that follows drives
        // all checking.
        streamReader.validateAgainst(validationSchema);
        try {
            // Reading every event to the end is what runs validation; failures are rethrown as
            // XMLStreamException and the reader is closed in every case.
            while (streamReader.hasNext()) {
                streamReader.next();
            }
        } catch (org.codehaus.stax2.validation.XMLValidationException e) {
            throw new javax.xml.stream.XMLStreamException(e);
        } finally {
            streamReader.close();
        }
    }

    /**
     * Unlike getSchemaLanguage, this tolerates a null type or schema language and reports that
     * case as null.
     */
    private String getStAXSchemaLanguage() {
        if (type == null)
            return null;

        final SchemaLanguage schemaLanguage = type.getSchemaLanguage();
        if (schemaLanguage == null)
            return null;

        return schemaLanguage.getStAXValue();
    }

}
