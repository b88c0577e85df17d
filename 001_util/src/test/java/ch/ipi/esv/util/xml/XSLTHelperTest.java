/*
 * Prepares and applies XSLT stylesheets, and checks the milestones that preparation and each
 * transformation record in the active trail. It also covers the cached and identity stylesheets
 * and how faults in loading, compiling or running a stylesheet surface.
 */
package ch.ipi.esv.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.performance.trail.Milestone;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.Trails;
import ch.ipi.esv.util.type.tuple.Tuple3;

import com.google.common.collect.ImmutableMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;

/**
 * Preparing and applying stylesheets, with the milestones they leave in the active trail.
 */
class XSLTHelperTest {
  /**
   * The greeting parameter defaults to 'Hello'. Each n element gives "greeting text;", and a skip
   * element stops the transformation through a terminating message.
   */
  private static final String GREET = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:output method='text'/><xsl:param name='greeting' select=\"'Hello'\"/>"
      + "<xsl:template match='n'><xsl:value-of select=\"concat($greeting, ' ', ., ';')\"/></xsl:template>"
      + "<xsl:template match='skip'><xsl:message terminate='yes'>no skipping</xsl:message></xsl:template>"
      + "</xsl:stylesheet>";
  /**
   * Leaving out the XML declaration keeps the expected outputs down to the text itself.
   */
  private static final Map<String, String> NO_DECLARATION = ImmutableMap.of(OutputKeys.OMIT_XML_DECLARATION, "yes");

  /**
   * The trail manager keeps its trails in this instance's own deque, so each test instance gets a
   * fresh stack.
   */
  private final Deque<Trails.SegmentedTrail> stack = new ArrayDeque<>();
  private final Trails.TrailManager manager = new Trails.TrailManager() {
    @Override
    protected Deque<Trails.SegmentedTrail> getTrailStack() {
      return stack;
    }
  };

  /**
   * The last argument is passed as null, which leaves that option unset in every transformation in
   * this class.
   */
  private static String transform(Templates xslt, Map<String, Object> parameters, String xml) throws Exception {
    StringWriter out = new StringWriter();
    XSLTHelper.transform(xslt, parameters, NO_DECLARATION, new StringReader(xml), out, null);
    return out.toString();
  }

  @Test
  void preparesAndTransformsInATrail() throws Exception {
    manager.start();
    Templates greet = XSLTHelper.prepareXSLT(new StringReader(GREET), null);
    assertEquals("Hi Ann;Hi Bob;", transform(greet, ImmutableMap.of("greeting", "Hi"), "<l><n>Ann</n><n>Bob</n></l>"));
    // With an empty parameter map, the stylesheet's default 'Hello' applies.
    assertEquals("Hello Cy;", transform(greet, ImmutableMap.of(), "<l><n>Cy</n></l>"));
    Trail trail = manager.finish();

    String milestones = Trails.getMilestoneLog(trail).stream().map(Tuple3::getFirst).map(Milestone::getName)
        .collect(Collectors.joining(" "));
    // Between the start and finish markers, one preparation and two transformations leave one
    // XSLT_PREPARE and two XSLT_TRANSFORM milestones, in call order.
    assertEquals("START_0 XSLT_PREPARE XSLT_TRANSFORM XSLT_TRANSFORM FINISH_0", milestones);
  }

  @Test
  void cachesAndCopies() throws Exception {
    Templates pretty = XSLTHelper.getCachedXSLT(PrettyPrinter.class, PrettyPrinter.STYLESHEET);
    // A second request for the same class and resource name returns the same compiled instance.
    assertSame(pretty, XSLTHelper.getCachedXSLT(PrettyPrinter.class, PrettyPrinter.STYLESHEET));
    // The pretty stylesheet puts the child on its own indented line. The identity transformation
    // keeps the whitespace exactly as it was.
    assertTrue(transform(pretty, ImmutableMap.of(), "<r> <a/> </r>").trim().matches("<r>\\R +<a/>\\R</r>"));
    assertEquals("<r> <a/> </r>", transform(XSLTHelper.getIdentityTransformation(), ImmutableMap.of(), "<r> <a/> </r>"));
  }

  @Test
  void reportsFaults() throws Exception {
    // A missing resource surfaces as a RuntimeException whose cause names the resource as not
    // found.
    RuntimeException missing = assertThrows(RuntimeException.class, () -> XSLTHelper.getCachedXSLT(PrettyPrinter.class, "missing.xsl"));
    assertTrue(missing.getCause().getMessage().contains("missing.xsl not found"));
    // An element called xsl:stylesheet that is not in the XSLT namespace does not compile.
    assertThrows(TransformerException.class, () -> XSLTHelper.prepareXSLT(new StringReader("<xsl:stylesheet/>"), null));
    Templates greet = XSLTHelper.prepareXSLT(new StringReader(GREET), null);
    // The terminating message raised by the skip template surfaces as a TransformerException from
    // transform.
    assertThrows(TransformerException.class, () -> transform(greet, ImmutableMap.of(), "<l><n>Ann</n><skip/></l>"));
  }
}
