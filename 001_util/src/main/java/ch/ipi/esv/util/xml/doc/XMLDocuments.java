/*
 * Static factories for XMLDocument. The fromFile methods make file-backed documents that read the
 * file on each use, while the value methods read text into memory as an XMLValue. Input streams go
 * through a decoder into a reader, then into one String; file values also record the file's URI as
 * origin.
 */
package ch.ipi.esv.util.xml.doc;

import ch.ipi.esv.util.io.CharacterIOUtil;
import ch.ipi.esv.util.io.EncodingUtil;
import ch.ipi.esv.util.xml.DocumentType;
import ch.ipi.esv.util.xml.Preambles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.CharsetDecoder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillNotClose;

public class XMLDocuments {

	private XMLDocuments() {
		// prevent instantiation
	}

	/**
	 * The file must be readable now, as XMLFile checks; its text is read later, once per use, with
	 * the named encoding.
	 */
	public static final XMLDocument fromFile(DocumentType type, File source, String encoding) throws IOException {
		return new XMLFile(type, source, encoding);
	}
	
	public static final XMLDocument fromUTF8File(DocumentType type, File source) throws IOException {
		return fromFile(type, source, "UTF-8");
	}
	
	/**
	 * Copies type and current content into a new value; the encoding name becomes UTF-8 whatever
	 * the source used, and a file-backed document's text is read once here.
	 */
	public static final XMLDocument valueWithOrigin(XMLDocument document, @Nullable URI origin) {
		return new XMLValue(document.getType(), 
				document.getContent(), origin);
	}
	
	@Nonnull
	public static XMLDocument valueWithAttachedStylesheet(XMLDocument document, String xsltHref) {
		DocumentType t = document.getType();
		String r = t.getRootElementName();
		// Types with no root element name get the document back unchanged, without the stylesheet.
		return (r == null)
				? document
				: valueFromCharacters(t, 
						Preambles.attachStylesheet(xsltHref, r, document.getContent()));
	}
	
	@Nonnull
	public static final XMLDocument valueFromCharacters(DocumentType type, CharSequence document) {
		return new XMLValue(type, document);
	}
	
	@Nonnull
	public static final XMLDocument valueFromReader(DocumentType type, @WillNotClose Reader document) throws IOException {
		// Reads the reader to its end but leaves it open for the caller.
		String chars = CharacterIOUtil.toString(document);
		assert chars != null;
		return valueFromCharacters(type, chars);
	}

	@Nonnull
	public static final XMLDocument valueFromUTF8InputStream(DocumentType type, @WillNotClose InputStream document) throws IOException {
		return valueFromInputStream(type, document, EncodingUtil.createStrictUTF8Decoder());
	}

	@Nonnull
	public static XMLDocument valueFromInputStream(DocumentType type, @WillNotClose InputStream document, CharsetDecoder decoder) throws IOException {
		return valueFromReader(type, EncodingUtil.getReader(decoder, document));
	}

	@Nonnull
	public static final XMLDocument valueFromUTF8File(DocumentType type, File source) throws IOException {
		return valueFromFile(type, source, EncodingUtil.createStrictUTF8Decoder());
	}

	@Nonnull
	public static final XMLDocument valueFromFile(DocumentType type, File source, CharsetDecoder decoder) throws IOException {
		// The stream is closed even on error; the value first built without origin is rewrapped
		// with the file URI.
		try (final InputStream in = new BufferedInputStream(new FileInputStream(source))) {
			return valueWithOrigin(
				valueFromInputStream(type, in, decoder),
				source.toURI());
		}
	}
	
}
