/*
 * File-backed XMLDocument that keeps only the file and encoding name and decodes the file again on
 * every getReader or getContent call, so later changes to the file show up in later reads. When
 * serialized it is replaced by an in-memory XMLValue holding the decoded text and the file URI.
 */
package ch.ipi.esv.util.xml.doc;

import ch.ipi.esv.util.io.EncodingUtil;
import ch.ipi.esv.util.xml.DocumentType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.Validate;

class XMLFile extends AbstractXMLDocument {

	private static final long serialVersionUID = -540063980L;

	// placeholder file for deserialized instances, so the field is never null
	private static final File DESERIALIZATION_DUMMY = new File("deserialized");
	
	private final File contentFile;

	protected XMLFile() {
		// used for deserialization
		super();
		this.contentFile = DESERIALIZATION_DUMMY;
	}
	
	protected XMLFile(DocumentType type, File contentFile, String encoding) {
		super(type, encoding);
		Validate.notNull(contentFile);
		// Readability is checked only at construction; a file removed afterwards makes getReader
		// throw a RuntimeException wrapping FileNotFoundException.
		Validate.isTrue(contentFile.canRead(), "cannot read %s", contentFile);
		this.contentFile = contentFile;
	}
	
	private Object writeReplace() throws ObjectStreamException {
		try {
			// Reads and decodes the whole file now; an I/O or decoding failure becomes
			// NotSerializableException with the original as cause.
			return XMLDocuments.valueFromFile(getType(), contentFile, getDecoder());
		} catch (IOException e) {
			NotSerializableException osex = new NotSerializableException("write replace failed");
			osex.initCause(e);
			throw osex;
		}
	}

	private CharsetDecoder getDecoder() {
		return EncodingUtil.createStrictDecoder(getEncoding());
	}

	@Override
	public URI getOrigin() {
		return contentFile.toURI();
	}

	@Override
	public CharSequence getContent() {
		try {
			// Each call opens and closes its own reader and builds a new String of the entire
			// file.
			try (Reader in = getReader()) {
				return IOUtils.toString(in);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 
	}

	@Override
	public Reader getReader() {
		try {
			// The caller must close the returned reader; this method keeps no handle to it.
			InputStream inputStream = new BufferedInputStream(new FileInputStream(contentFile));
			return EncodingUtil.getReader(getDecoder(), inputStream);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void saveToFile(File destination, Charset destinationEncoding) throws IOException {
		// Copies through a reader and writer instead of the base class's in-memory encode, so the
		// file text is never held whole; both are closed on exit.
		try (Reader reader = getReader();
				Writer writer = new FileWriterWithEncoding(destination, destinationEncoding)) {
			IOUtils.copy(reader, writer);
		}
	}
	
}
