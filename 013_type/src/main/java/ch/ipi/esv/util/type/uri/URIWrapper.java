/*
 * Holds either a parsed URI or, when the text does not parse, the raw string, and passes both
 * through weak interners so that equal values share one instance. valueOf is the only way to
 * create a wrapper. It returns wrappers unchanged, wraps URI and URN values directly, maps null to
 * the shared NULL wrapper, and otherwise tries to parse toString(). equals runs the other object
 * through valueOf before comparing values, while ordering and the CharSequence methods work on the
 * string form.
 */
package ch.ipi.esv.util.type.uri;

import ch.ipi.esv.util.type.Either;
import ch.ipi.esv.util.type.collection.Fun;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Wraps a URI, or the raw string if it is not a valid URI.
 */
@Immutable
public class URIWrapper implements CharSequence, Supplier<Either<String, URI>>, Serializable, Comparable<URIWrapper> {

  /**
   * valueOf as a Function, given to Fun.fn as a Class::method spec.
   */
  public static final Function<Object,URIWrapper> CREATE = Fun.fn("ch.ipi.esv.util.type.uri.URIWrapper::valueOf");

  public static final URIWrapper NULL;

  /** dedup uri instances */
  private static final Interner<URI> DEDUP_URI = Interners.newWeakInterner();
  /** dedup str instances */
  private static final Interner<String> DEDUP_STR = Interners.newWeakInterner();

  private static final long serialVersionUID = 594027174L;
  /**
   * Right holds a parsed URI; left holds text that failed to parse.
   */
  private final Either<String,URI> value;

  // initialized after the interners, which the constructor needs
  static {
    NULL = new URIWrapper(URI.create("urn:null"));
  }

  private URIWrapper(final URI value) {
    this.value = Either.right(DEDUP_URI.intern(value));
  }

  private URIWrapper(final String value) {
    this.value = Either.left(DEDUP_STR.intern(value));
  }

  @Nonnull public static URIWrapper valueOf(@Nullable final Object uri) {
    if (uri instanceof URIWrapper) return (URIWrapper) uri;
    if (uri instanceof URI) return new URIWrapper((URI)uri);
    if (uri instanceof URN) return new URIWrapper(((URN)uri).asURI());
    if (uri == null) return NULL;
    final String uriRepr = uri.toString();
    try {
      // "foo" parses as a relative URI and is wrapped on the right; "a b" fails because of the
      // space and is kept on the left as a string.
      return new URIWrapper(new URI(uriRepr));
    } catch (URISyntaxException e) {
      return new URIWrapper(uriRepr);
    }
  }

  @Nonnull public Optional<URI> getURI() {
    return value.getRightValue();
  }

  @Override public Either<String,URI> get() {
    return value;
  }

  @Override public boolean equals(final Object obj) {
    if (this == obj) return true;
    // Comparing against null gives false; any other object is first converted by valueOf.
    return null != obj && value.equals(valueOf(obj).value);
  }

  /**
   * Uses the hash of whichever side is present.
   */
  @Override public int hashCode() {
    return value.isRight()
            ? value.getRightValue().get().hashCode()
            : value.getLeftValue().get().hashCode();
  }

  @Override public int compareTo(URIWrapper o) {
    // Ordering is by string form, so a URI and an unparsed string with the same text compare as 0.
    return o == null ? 0 : this.toString().compareTo(o.toString());
  }

  @Override public String toString() {
    return value.isRight()
     ? value.getRightValue().get().toString()
     : value.getLeftValue().get();
  }

  @Override public int length() {
    return toString().length();
  }

  @Override public char charAt(int index) {
    return toString().charAt(index);
  }

  @Override public CharSequence subSequence(int start, int end) {
    return toString().subSequence(start, end);
  }
}
