package ch.ipi.esv.util.type.uri;

import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;

/**
 * Marker for URNs with {@value #IGE_NSI} namespace.
 */
public class IpiURN extends URN {

  private static final long serialVersionUID = 1711339004L;
  private static final String IGE_NSI = "ige";

  /**
   * The URN constructor runs first and checks the "urn:" form, so only the namespace is checked
   * here.
   */
  protected IpiURN(final URI urn) {
    super(urn);
    validate();
  }

  private void validate() {
    final String namespace = getNamespaceIdentifier();
    // The comparison is case sensitive, so "urn:IGE:x" is rejected.
    if (!namespace.equals(IpiURN.IGE_NSI))
      throw new IllegalArgumentException("urn namespace must be " + IpiURN.IGE_NSI);
  }

  /**
   * Creates URN specified by a series of name.
   * @param parts the single parts of the value
   * @return the URN of the passed in sequence
   * @throws IllegalArgumentException if the value is not formated correctly.
   */
  public static IpiURN colonSeparated(final CharSequence... parts) {
    // Prepends "urn" and "ige"; for example, parts "a" and "b" give "urn:ige:a:b".
    return valueOf(URN.joinWithColons(Lists.asList(URN_PREFIX, IGE_NSI, parts)).toString());
  }

  @Nonnull public static IpiURN valueOf(String urn) {
    try {
      return valueOf(new URI(urn));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Nonnull public static IpiURN valueOf(final URN urn) {
    // An existing IpiURN is returned as is, without checking it again.
    if (urn instanceof IpiURN)
      return (IpiURN) urn;
    else
      return new IpiURN(urn.asURI());
  }

  @Nonnull public static IpiURN valueOf(final URI uri) {
    return new IpiURN(uri);
  }
}
