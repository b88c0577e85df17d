/*
 * Places an xml-stylesheet processing instruction pointing at the given href just before the first
 * occurrence of the root element's start tag, and returns the input unchanged when that tag is
 * absent.
 */
package ch.ipi.esv.util.xml;

import com.google.common.base.Throwables;
import com.google.common.io.CharSource;

import java.io.IOException;

import javax.annotation.Nonnull;

public class Preambles {
  private Preambles() {}

  @Nonnull
  public static CharSequence attachStylesheet(String xsltHref, String rootElement, CharSequence xml) {
    String x = xml.toString();
    int start = x.indexOf("<" + rootElement);
    if (start < 0) return xml;

    CharSequence preamble = x.substring(0, start);
    CharSequence root = x.substring(start);
    CharSequence stylesheet = String.format("<?xml-stylesheet type='text/xsl' href='%s' ?>\n", xsltHref);

    try {
      return CharSource.concat(CharSource.wrap(preamble),
                               CharSource.wrap(stylesheet),
                               CharSource.wrap(root)).read();
    } catch (IOException e) {
      // Throwables.propagate rethrows the checked IOException wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }
}
