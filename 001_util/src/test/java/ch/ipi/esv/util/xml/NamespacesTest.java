/*
 * Checks that a fixed prefix-to-namespace map answers XPath lookups and reverse lookups. It also
 * checks that a stylesheet processing instruction is inserted before the root element only when
 * the root element name matches.
 */
package ch.ipi.esv.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.xml.doc.XMLDocuments;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.StringReader;
import java.net.URI;

import javax.xml.XMLConstants;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Namespace prefixes for XPath, and stylesheet preambles.
 */
class NamespacesTest {
  @Test
  void prefixMapServesXPath() throws Exception {
    // Two prefixes, "a" and the empty one, point to urn:a, which tests how one URI with several
    // prefixes is answered.
    NamespacePrefixMap ns = new NamespacePrefixMap(ImmutableMap.of(
        "a", URI.create("urn:a"), "", URI.create("urn:a"), "b", URI.create("urn:b")));
    Document d = ParserFactory.createDocumentBuilder(SchemaLanguage.XML_SCHEMA, false)
        .parse(new InputSource(new StringReader("<r xmlns='urn:a' xmlns:q='urn:b'><x>1</x><q:y>2</q:y></r>")));
    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(ns);
    // The document uses urn:a as its default namespace, yet the expression can still reach its
    // elements through the prefix "a" because the map supplies that binding.
    assertEquals("1-2", xpath.evaluate("concat(/a:r/a:x, '-', /a:r/b:y)", d));

    // Of the two prefixes bound to urn:a, getPrefix returns the empty one, and getPrefixes lists
    // the empty one before "a".
    assertEquals("", ns.getPrefix("urn:a"));
    assertEquals(ImmutableList.of("", "a"), ImmutableList.copyOf(ns.getPrefixes("urn:a")));
    assertNull(ns.getPrefix("urn:none"));
    // The reserved xml prefix resolves without being in the map. An unknown prefix gives the empty
    // null-namespace URI rather than null, while a null prefix is refused.
    assertEquals(XMLConstants.XML_NS_URI, ns.getNamespaceURI(XMLConstants.XML_NS_PREFIX));
    assertEquals(XMLConstants.NULL_NS_URI, ns.getNamespaceURI("c"));
    assertThrows(IllegalArgumentException.class, () -> ns.getNamespaceURI(null));
    // The map cannot be changed after construction: put throws.
    assertThrows(UnsupportedOperationException.class, () -> ns.put("c", URI.create("urn:c")));
  }

  @Test
  void attachesStylesheets() {
    String xml = "<?xml version=\"1.0\"?>\n<!-- r --><letter/>";
    // The processing instruction goes after the comment and right before the root element, and is
    // followed by a newline.
    assertEquals("<?xml version=\"1.0\"?>\n<!-- r --><?xml-stylesheet type='text/xsl' href='s.xsl' ?>\n<letter/>",
        Preambles.attachStylesheet("s.xsl", "letter", xml).toString());
    // When the named root element does not match, the very same string instance is returned.
    assertSame(xml, Preambles.attachStylesheet("s.xsl", "report", xml));

    assertEquals(Preambles.attachStylesheet("s.xsl", "letter", xml).toString(),
        XMLDocuments.valueWithAttachedStylesheet(XMLDocuments.valueFromCharacters(DocumentTypes.LETTER, xml), "s.xsl").toString());
    // without a root element name the document stays as it is
    assertEquals(xml, XMLDocument.fromCharacters(DocumentTypes.GENERIC, xml).withAttachedStylesheet("s.xsl").toString());
  }
}
