/*
 * Builds document types at run time and compares them with the static ones. Documents are then
 * created from text or files and checked with the DOM, SAX and StAX paths against a schema the
 * test writes into a temporary folder. The static LETTER type resolves its schema through the
 * catalog, and that schema pulls in REPORT's schema. Each test writes its own schema file into the
 * per-test temporary folder, so no schema state is carried from one test to another.
 */
package ch.ipi.esv.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.buildinfo.Version;
import ch.ipi.esv.util.xml.doc.XMLDocuments;
import ch.ipi.esv.util.xml.stax.StartElementFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * Document types, and documents parsed and validated against a schema the test writes or one found through the
 * test catalog (src/test/resources/catalog.xml).
 */
class DocumentTypesTest {
  /**
   * The schema requires a string element to followed by an integer element n, so a note whose n is
   * not a number fails validation.
   */
  private static final String NOTE_XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
      + "<xs:element name='note'><xs:complexType><xs:sequence>"
      + "<xs:element name='to' type='xs:string'/><xs:element name='n' type='xs:int'/>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

  @TempDir
  Path dir;

  /** A note type whose schema lies in the temporary folder; its system ID is the schema's URI. */
  static DocumentType noteType(Path dir) throws IOException {
    // The schema file's URI becomes the system ID, so documents made by note() can find the schema
    // on disk through their schema location.
    File xsd = Files.writeString(dir.resolve("note.xsd"), NOTE_XSD).toFile();
    return DynamicDocumentTypes.named("note", "Note").rootElementName("note").version("1.0")
        .systemID(xsd.toURI().toString()).schema(SchemaLanguage.XML_SCHEMA, xsd).build();
  }

  /** A note naming its schema by the type's system ID, as marshalled documents do. */
  static String note(DocumentType t, String n) {
    // The document names no namespace, so it points to its schema with noNamespaceSchemaLocation,
    // set to the type's system ID.
    return "<note xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
        + t.getSystemID() + "'><to>Ann</to><n>" + n + "</n></note>";
  }

  @Test
  void buildsAndComparesTypes() throws IOException {
    DocumentType note = noteType(dir);
    // The content of a type built with a schema file is that file's text, so it contains the
    // element declaration.
    assertTrue(note.getContent().contains("name='note'"));
    assertEquals("1.0", note.getVersionString());
    // When version is called twice, the later call wins: "0.9" is replaced by 2.1.0.
    assertEquals("2.1.0", DynamicDocumentTypes.named("x", "X").version("0.9").version(new Version("2.1.0")).build().getVersionString());
    // A blank namespace such as a single space counts as no namespace.
    assertEquals(DocumentType.NO_NAMESPACE, DynamicDocumentTypes.generic().namespace(" ").build().getNamespace());
    // equality ignores description and version
    assertEquals(DocumentTypes.GENERIC, DynamicDocumentTypes.named("generic", "other").version("9").build());
    assertNotEquals(DocumentTypes.LETTER, DocumentTypes.REPORT);

    assertNull(DocumentTypes.GENERIC.getContent());
    assertNull(DocumentTypes.GENERIC.getSchema());
    // fileToEnum and valueToEnum are called on DTD, but the result depends only on the argument. A
    // file ending in .rnc gives RELAX_NG, and the W3C schema namespace URI gives XML_SCHEMA.
    assertEquals(SchemaLanguage.RELAX_NG, SchemaLanguage.DTD.fileToEnum(new File("profile.rnc")));
    assertEquals(SchemaLanguage.XML_SCHEMA, SchemaLanguage.DTD.valueToEnum(XMLConstants.W3C_XML_SCHEMA_NS_URI));
    // A file extension that no schema language claims is rejected, not mapped to a default.
    assertThrows(IllegalArgumentException.class, () -> SchemaLanguage.DTD.fileToEnum(new File("profile.txt")));
    // As with SchemaLanguage, the constant that valueToEnum is called on does not matter: "public"
    // gives PUBLIC.
    assertEquals(SchemaScope.PUBLIC, SchemaScope.PRIVATE.valueToEnum("public"));
  }

  @Test
  void parsesAndValidatesAgainstWrittenSchema() throws Exception {
    DocumentType t = noteType(dir);
    XMLDocument ok = XMLDocument.fromCharacters(t, note(t, "3"));
    ok.validate();
    ok.validateWithStAX();
    // Parsing through the document builder also validates, so this line passes only because the
    // note is valid.
    assertEquals("note", ParserFactory.parseWithDocumentBuilder(ok).getDocumentElement().getTagName());

    XMLDocument bad = XMLDocument.fromCharacters(t, note(t, "three"));
    // The same invalid note fails in each path in its own way: SAX validation throws SAXException,
    // and StAX validation throws XMLStreamException.
    assertThrows(SAXException.class, bad::validate);
    assertThrows(XMLStreamException.class, bad::validateWithStAX);
    // By default the document builder validates and wraps the SAX error in a RuntimeException
    // whose message starts with "Got SAX error".
    RuntimeException e = assertThrows(RuntimeException.class, () -> ParserFactory.parseWithDocumentBuilder(bad));
    assertTrue(e.getMessage().startsWith("Got SAX error"), e.getMessage());
    // Passing false turns validation off, so the invalid text "three" can still be read from the
    // tree.
    assertEquals("three", ParserFactory.parseWithDocumentBuilder(bad, false).getElementsByTagName("n").item(0).getTextContent());
  }

  @Test
  void readsDocumentValuesAndFiles() throws Exception {
    DocumentType t = noteType(dir);
    File f = dir.resolve("note.xml").toFile();
    // A value document is saved as UTF-8, and both kinds of file document are then read back from
    // that same file.
    XMLDocuments.valueFromCharacters(t, note(t, "3")).saveToUTF8File(f);
    ch.ipi.esv.util.xml.doc.XMLDocument file = XMLDocuments.fromUTF8File(t, f);
    ch.ipi.esv.util.xml.doc.XMLDocument value = XMLDocuments.valueFromUTF8File(t, f);
    // The value read from a file keeps the file's URI as its origin.
    assertEquals(f.toURI(), value.getOrigin());
    assertEquals(file.getContent().toString(), value.getContent().toString());

    // a validated reader over the start elements
    XMLStreamReader r = value.getFilteredStreamReader(StartElementFilter.INSTANCE);
    StringBuilder names = new StringBuilder();
    // The filtered reader may start on an event that is not a start element, so the loop checks
    // each event before taking its name.
    for (; r.hasNext(); r.next()) {
      if (r.isStartElement()) {
        names.append(r.getLocalName()).append(' ');
      }
    }
    assertEquals("note to n ", names.toString());

    // the file document reads its file anew: now it fails validation
    Files.writeString(f.toPath(), note(t, "three"));
    // The file document reads its file again on each request, so the rewritten invalid content now
    // fails validation. The false argument skips validation and still returns a reader.
    assertThrows(XMLStreamException.class, file::getEventReader);
    assertNotNull(file.getEventReader(false));
    // A file that does not exist is refused with IllegalArgumentException when the document is
    // created.
    assertThrows(IllegalArgumentException.class, () -> XMLDocuments.fromUTF8File(t, dir.resolve("missing.xml").toFile()));
    // These bytes are not valid UTF-8: a multi-byte lead byte is followed by an ASCII character.
    Files.write(f.toPath(), new byte[] {'<', 'n', '>', (byte) 0xC3, '(', '<', '/', 'n', '>'});
    // The value read decodes the file when it is created, so the malformed bytes fail at once with
    // MalformedInputException.
    assertThrows(MalformedInputException.class, () -> XMLDocuments.valueFromUTF8File(t, f));
  }

  @Test
  void resolvesStaticTypesThroughCatalog() throws Exception {
    // LETTER's schema comes from the catalog and includes REPORT's schema by its file name
    String letter = "<letter xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
        + DocumentTypes.LETTER.getSystemID() + "'><to>Ann</to><report>%s</report></letter>";
    XMLDocument.fromCharacters(DocumentTypes.LETTER, String.format(letter, "7")).validate();
    // "seven" is rejected inside report, which shows that REPORT's rules are enforced within a
    // LETTER document.
    assertThrows(SAXException.class, () -> XMLDocument.fromCharacters(DocumentTypes.LETTER, String.format(letter, "seven")).validate());

    // The resolver maps the bare file name "report-1-0-0.xsd" to the catalog entry that carries
    // REPORT's public ID.
    CatalogResourceResolver resolver = CatalogResourceResolver.getInstance();
    assertEquals(DocumentTypes.REPORT.getPublicID(),
        resolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI, null, null, "report-1-0-0.xsd", null).getPublicId());
    // unknown resources are left to the caller
    assertNull(resolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI, null, null, "../other.xsd", null));
  }
}
