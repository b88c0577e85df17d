/*
 * Checks building and parsing URNs: colonSeparated joins a namespace and parts, valueOf parses
 * only urn: strings, and IpiURN is the kind in the ige namespace whose specific part splits on
 * colons.
 */
package ch.ipi.esv.util.type.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class URNTest {

  @Test void urnsSplitIntoNamespaceAndSpecificParts() {
    URN isbn = URN.colonSeparated("isbn", "0451450523");
    assertEquals("urn:isbn:0451450523", isbn.toString());
    assertEquals("isbn", isbn.getNamespaceIdentifier());

    IpiURN dossier = IpiURN.colonSeparated("dossier", "chp", "123");
    assertEquals("urn:ige:dossier:chp:123", dossier.toString());
    assertEquals(Arrays.asList("dossier", "chp", "123"), dossier.splitSpecificPartByColon());
    assertEquals("chp:123", dossier.specificPartAfterNthColon(1));
    // valueOf returns an IpiURN argument itself, converts another URN in the ige namespace and
    // refuses the rest.
    assertSame(dossier, IpiURN.valueOf((URN) dossier));
    assertEquals(dossier.asURI(), IpiURN.valueOf(URN.valueOf("urn:ige:dossier:chp:123")).asURI());

    assertThrows(IllegalArgumentException.class, () -> URN.valueOf("http://example.org/a:b"));
    assertThrows(IllegalArgumentException.class, () -> IpiURN.valueOf(isbn));
  }
}
