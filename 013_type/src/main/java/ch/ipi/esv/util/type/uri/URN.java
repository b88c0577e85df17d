/*
 * Wraps a URI that the constructor checks for a leading "urn" part followed by at least one more
 * colon-separated part. colonSeparated puts "urn" before the parts and joins them with colons, and
 * valueOf parses the text as a URI and builds the URN. The accessors slice the string form by
 * colon position: the namespace lies between the first and second colon, and the specific part is
 * everything after the second. equals and hashCode work reflectively on the fields, here only the
 * URI.
 */
package ch.ipi.esv.util.type.uri;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A uniform resource name.
 */
public class URN implements Comparable<URN>, Serializable {

  protected static final String URN_PREFIX = "urn";
  private static final String URN_SEPARATOR = ":";

  private static final Joiner COLON_JOINER = Joiner.on(":");
  private static final long serialVersionUID = -1197771596L;

  private final URI urn;

  protected URN(URI urn) {
    this.urn = urn;
    validate();
  }

  private void validate() {
    final String uri = urn.toString();
    // split drops empty parts, so "urn::x" gives ["urn","x"] and passes; "urn" alone gives one
    // part and throws.
    final String[] parts = StringUtils.split(uri, URN_SEPARATOR);
    if (parts.length < 2 || !URN_PREFIX.equals(parts[0]))
      throw new IllegalArgumentException(uri + " is not a URN");
  }

  /**
   * Creates URN specified by a series of name.
   * @return the URN of the passed in sequence
   * @throws IllegalArgumentException if the value is not formated correctly.
   */
  public static URN colonSeparated(final CharSequence... parts) {
    // colonSeparated("isbn","123") builds "urn:isbn:123".
    return valueOf(URN.joinWithColons(Lists.asList(URN_PREFIX, parts)).toString());
  }

  @Nonnull public static URN valueOf(String urn) {
    try {
      return valueOf(new URI(urn));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Nonnull public static URN valueOf(URI uri) {
    return new URN(uri);
  }

  @Nonnull protected static StringBuilder joinWithColons(final Iterable<? extends CharSequence> parts) {
    final StringBuilder result = new StringBuilder();
    // Joiner.on without skipNulls throws NullPointerException on a null part.
    COLON_JOINER.appendTo(result, parts);
    return result;
  }

  @Nonnull public URI asURI() {
    return urn;
  }

  @Nonnull public String getNamespaceIdentifier() {
    final String uri = urn.toString();
    // For "urn:isbn:123", afterFirstColonIdx is 4 and secondColonIdx is 8, which gives "isbn".
    // With no second colon, as in "urn:isbn", indexOf returns -1 and substring throws.
    final int afterFirstColonIdx = uri.indexOf(URN_SEPARATOR) + 1;
    final int secondColonIdx = uri.indexOf(URN_SEPARATOR, afterFirstColonIdx);
    return uri.substring(afterFirstColonIdx, secondColonIdx);
  }

  /**
   * The namespace specific part of the URN.
   */
  @Nonnull public String getSpecificPart() {
    // "urn:isbn:123" gives "123"; fewer than two colons throws NoSuchElementException.
    return substringAfterNthColon(urn.toString(), 2); //urn namespaceId, specific part
  }

  /**
   * n counts colons inside the specific part: for "urn:a:b:c:d" and n=1, the specific part is
   * "b:c:d" and the result is "c:d".
   */
  public String specificPartAfterNthColon(int n) {
    return substringAfterNthColon(getSpecificPart(), n);
  }

  @Nonnull public List<String> splitSpecificPartByColon() {
    final String specificPart = getSpecificPart();
    // Empty segments are dropped, so "x::y" gives [x, y].
    final String[] parts = StringUtils.split(specificPart, URN_SEPARATOR);
    return Lists.newArrayList(parts);
  }

  @Override public int compareTo(final URN o) {
    return urn.compareTo(o.urn);
  }

  @SuppressWarnings("EqualsDoesntCheckParameterClass")
  @Override @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EQ_UNUSUAL", justification = "This is ok, the EqualsBuilder is used.")
  public boolean equals(final Object obj) {
    return EqualsBuilder.reflectionEquals(this, obj);
  }

  @Override public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override public String toString() {
    return urn.toString();
  }

  private static String substringAfterNthColon(String str, int n) {
    // idx starts at -1 so the first search begins at index 0. For "a:b:c" and n=2, the colons are
    // found at 1 and then 3, and the result is "c".
    int remaining = n, idx = -1;
    while (remaining > 0) {
      remaining--;
      idx = str.indexOf(":", idx + 1);
      if (idx < 0) throw new NoSuchElementException("not enought : in '" + str + "'");
    }
    return str.substring(idx + 1);
  }

}
