package ch.ipi.esv.util.xml.doc;

import ch.ipi.esv.util.xml.DocumentType;

import com.google.common.io.CharSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serializable contract. The implementations here substitute a serializable in-memory value when
 * written.
 */
public interface XMLDocument extends Serializable {
	
	/**
	 * Null when the document has no known source location.
	 */
	@CheckForNull
	URI getOrigin();
	
	@Nonnull
	DocumentType getType();
	
	@Nonnull
	CharSequence getContent();
	
	@Nonnull
	CharSource getCharSource();
	
	/**
	 * Implementations here return a new reader starting at the beginning on each call. The caller
	 * closes it.
	 */
	@Nonnull
	Reader getReader();
	
	@Nonnull
	InputSource getInputSource();
	
	@Nonnull
	SAXSource getSource(boolean validateXML) throws ParserConfigurationException, SAXException;
	
	/**
	 * Write this content to a writer.
	 * @param destination
	 * @throws IOException
	 */
	void write(@WillNotClose Writer destination) throws IOException;
	
	/**
	 * Write this text content in an encoding to an OutputStream.
	 * @param destination
	 * @param destinationEncoding
	 * @throws IOException
	 */
	void writeToStream(@WillNotClose OutputStream destination, Charset destinationEncoding) throws IOException;
	
	/**
	 * Same as writeToStream with UTF-8. The stream stays open.
	 */
	void writeAsUTF8toStream(@WillNotClose OutputStream destination) throws IOException;
	
	/**
	 * Save this text content to a file.
	 * @param destination
	 * @param destinationEncoding
	 * @throws IOException
	 */
	void saveToFile(File destination, Charset destinationEncoding) throws IOException;
	
	void saveToUTF8File(File destination) throws IOException;
	
	/**
	 * Validate against the schema of this document's type.
	 * @throws IOException
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 */
	void validate() throws SAXException, IOException, ParserConfigurationException;
	
	/**
	 * Validate with a Woodstox/StAX ValidationSchema.
	 * @throws XMLStreamException 
	 */
	void validateWithStAX() throws XMLStreamException;

	/**
	 * Readers without a validateXML argument validate the whole document before returning.
	 */
	@Nonnull
	XMLEventReader getEventReader() throws XMLStreamException;
	
	@Nonnull
	XMLEventReader getEventReader(boolean validateXML) throws XMLStreamException;

	@Nonnull
	XMLEventReader getFilteredEventReader(EventFilter eventFilter) throws XMLStreamException;
	
	@Nonnull
	XMLEventReader getFilteredEventReader(EventFilter eventFilter, boolean validateXML) throws XMLStreamException;

	@Nonnull
	XMLStreamReader getStreamReader() throws XMLStreamException;
	
	@Nonnull
	XMLStreamReader getStreamReader(boolean validateXML) throws XMLStreamException;
	
	@Nonnull
	XMLStreamReader getFilteredStreamReader(StreamFilter streamFilter) throws XMLStreamException;
	
	@Nonnull
	XMLStreamReader getFilteredStreamReader(StreamFilter streamFilter, boolean validateXML) throws XMLStreamException;
	
}
