/*
 * Checks the HTML text that the head and body builders put together as each element method is
 * called in turn.
 */
package ch.ipi.esv.util.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * HTML text built element by element.
 */
class HtmlBuilderTest {
  @Test
  void buildsHeadAndBody() {
    HtmlHeadBuilder head = new HtmlHeadBuilder();
    // The doctype comes first because it is the first call made; the expected string shows every
    // later element appended in call order.
    head.docTypeHtml4Transitional();
    head.metaCharsetUTF8();
    head.metaDesc("Demo", "en");
    head.metaRobotsAll();
    head.title("T");
    assertEquals(HtmlHeadBuilder.DOCTYPE_HTML_4_01_TRANSITIONAL
        + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
        + "<meta name=\"Description\" content=\"Demo\" lang=\"en\" /><meta name=\"ROBOTS\" content=\"all\" /><title>T</title>",
        head.toString());

    HtmlBuilder body = new HtmlBuilder();
    body.h1("H");
    // Attributes passed to begin are written after a space, with a trailing space left before the
    // closing bracket.
    body.begin("table", "border=\"1\"");
    // Header cells are written without a surrounding row, while tr wraps its cells in a row.
    body.th("a", "b");
    body.tr("1", "2");
    body.end("table");
    body.pAttrs("x", "class=\"c\"");
    // Each value is followed by its own line break, the last one included, so two values give two
    // breaks.
    body.pre("l1", "l2");
    // Numbers are written by their plain text form, so 1 and 2L give the same output as the
    // strings "1" and "2".
    body.pre(1, 2L);
    assertEquals("<h1>H</h1><table border=\"1\" ><th>a</th><th>b</th><tr><td>1</td><td>2</td></tr></table>"
        + "<p class=\"c\" >x</p><pre>l1<br />l2<br /></pre><pre>1<br />2<br /></pre>", body.toString());
  }
}
