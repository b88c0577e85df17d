/*
 * Walks a StAX stream by element depth and hands each subtree at a given depth to a visitor as a
 * document of its own. Those subtree documents can be copied with the identity transformation, and
 * they take the declaration from a supplied start event. Parts a visitor leaves unread are
 * skipped, and the depth counter is checked at each step of a walk.
 */
package ch.ipi.esv.util.xml.stax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.xml.ParserFactory;
import ch.ipi.esv.util.xml.SchemaLanguage;
import ch.ipi.esv.util.xml.XSLTHelper;

import com.google.common.collect.ImmutableMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartDocument;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

/**
 * Walking a StAX stream by depth and cutting it into subtree documents.
 */
class SubtreeXMLStreamReaderTest {
  private static XMLStreamReader reader(String xml) throws XMLStreamException {
    // The input factory is created without validation, so the fragments here need no schema.
    return ParserFactory.createInputFactory(SchemaLanguage.XML_SCHEMA, false).createXMLStreamReader(new StringReader(xml));
  }

  @Test
  void visitsSubtreesAsDocuments() throws XMLStreamException {
    XMLStreamReader source = reader("<?xml version='1.0'?><list><item id='1'><v>a</v></item><skip/><item id='2'><v>b</v><v>c</v></item></list>");
    List<String> copies = new ArrayList<>();
    // Depth 2 means the children of the root element: each item and the empty skip are visited one
    // after another.
    SubtreeXMLStreamReader.visitSubtreesAtDepth(2, source, subtree -> {
      StringWriter out = new StringWriter();
      try {
        XSLTHelper.transform(XSLTHelper.getIdentityTransformation(), ImmutableMap.of(),
            ImmutableMap.of(OutputKeys.OMIT_XML_DECLARATION, "yes"), new StAXSource(subtree), new StreamResult(out), null);
      } catch (TransformerException e) {
        throw new IllegalStateException(e);
      }
      copies.add(out.toString());
    });
    // Each subtree is copied as a separate document, attributes and nested elements included.
    assertEquals(List.of("<item id=\"1\"><v>a</v></item>", "<skip/>", "<item id=\"2\"><v>b</v><v>c</v></item>"), copies);
    // Once every subtree has been visited, the source has been read to its end.
    assertEquals(XMLStreamConstants.END_DOCUMENT, source.getEventType());
  }

  @Test
  void leavesUnreadPartsAndKeepsDeclaration() throws XMLStreamException {
    // The dummy start event gives each subtree its encoding and standalone flag in place of the
    // source's.
    StartDocument latin = StartEventPrepending.createDummyStartDocumentEvent("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><x/>");
    List<String> firsts = new ArrayList<>();
    SubtreeXMLStreamReader.visitSubtreesAtDepth(2, reader("<l><a><b/></a><c>t</c></l>"), latin, subtree -> {
      try {
        assertEquals("ISO-8859-1", subtree.getCharacterEncodingScheme());
        assertTrue(subtree.isStandalone());
        // Only the first event after the start is read. The rest of a is skipped, so the next
        // visit still begins at c.
        subtree.next(); // only the first element, the rest is skipped
        firsts.add(subtree.getLocalName());
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
    });
    assertEquals(List.of("a", "c"), firsts);

    XMLStreamReader r = reader("<a><b/></a>");
    // A subtree reader needs its source on a start element, and a fresh reader is still at the
    // document start.
    assertThrows(XMLStreamException.class, () -> new SubtreeXMLStreamReader(r));
    // After next, the source is on a, so the subtree covers a and its child b. A null start event
    // is accepted.
    r.next();
    SubtreeXMLStreamReader whole = new SubtreeXMLStreamReader(r, null);
    while (whole.hasNext()) {
      whole.next();
    }
    // Once the subtree has been read to its end, asking for another event throws.
    assertThrows(XMLStreamException.class, whole::next);
  }

  @Test
  void countsDepth() throws XMLStreamException {
    DepthXMLStreamReader d = new DepthXMLStreamReader(reader("<a><b>t</b><c><d/></c></a>"));
    // The root a is at depth 1, so depth 2 finds b.
    assertTrue(d.nextStartElementAtDepth(2));
    assertEquals("b", d.getLocalName());
    // Reading b's text leaves the cursor on b's end tag, back at depth 1.
    assertEquals("t", d.getElementText());
    assertEquals(1, d.getDepth());
    assertEquals(XMLStreamConstants.START_ELEMENT, d.nextTag());
    assertEquals("c", d.getLocalName());
    assertTrue(d.nextStartElementAtDepth(3));
    assertEquals("d", d.getLocalName());
    // The cursor moves to d's end tag. No start element at depth 3 follows, so the search reads to
    // the end of the document and the depth falls to 0.
    d.next();
    assertFalse(d.nextStartElementAtDepth(3));
    assertEquals(0, d.getDepth());
  }
}
