/*
 * Compiles XSLT stylesheets into reusable Templates and runs transformations with them.
 * Stylesheets stored as class-relative resources are compiled once per anchor class name and
 * resource name and kept in an expiring cache. The cache loader finds the anchor class again from
 * its name through a chain of class loaders, and getCachedXSLT prepares that chain by setting the
 * thread's context loader for the duration of the lookup. Compiling and transforming both use the
 * TransformerFactory bound to the current thread, falling back to one shared factory. The
 * Reader/Writer variants close their streams, while the Source/Result variants leave closing to
 * the caller, who can use the closeable methods.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.performance.trail.Milestone;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.ThreadBindings;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillClose;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hilfsklasse zum Erzeugen und Anwenden von XSL.
 *
 */
public class XSLTHelper {
  /**
   * Thread-binding key for a ClassLoader that the template cache tries first when it resolves an
   * anchor class by name; any other value bound here makes the cast in findAnchorClass fail with
   * ClassCastException.
   */
  public static final String ANCHOR_LOADER_KEY = "*anchor-loader*";

  /**
   * Thread-binding key for a TransformerFactory that replaces the shared factory for the current
   * thread, both when stylesheets are compiled and when identity transformers are created.
   */
  public static final String TRANSFORMER_FACTORY_KEY = "*transformer-factory*";

  private static final Logger LOG = LoggerFactory.getLogger(XSLTHelper.class);
  private static final TransformerFactory TRANSFORMATION_FACTORY = TransformerFactory.newInstance();
  private static final Milestone MS_XSLT_PREPARE = Milestone.valueOf("XSLT_PREPARE");
  private static final Milestone MS_XSLT_TRANSFORM = Milestone.valueOf("XSLT_TRANSFORM");
  /**
   * Idle minutes before a cached Templates entry is dropped and later recompiled from its
   * resource, 15 unless tuned; it is declared above the cache because a non-constant static read
   * before its initializer would still be 0.
   */
  private static final long TEMPLATE_CACHE_MINUTES = Tunables.getLong(XSLTHelper.class, "templates_cache_minutes", 15L);
  private static final String CACHE_KEY_SEPARATOR = "#";
  /**
   * Keys have the form "anchorClassName#resourceName", e.g. "a.b.Foo#style.xsl"; the loader splits
   * at the first separator into anchor "a.b.Foo" and resource "style.xsl", so a later '#' stays
   * part of the resource name.
   */
  private static final LoadingCache<String, Templates> TEMPLATES_BY_ORIGIN = IPICaches.builder()
      .expireAfterAccess(TEMPLATE_CACHE_MINUTES, TimeUnit.MINUTES).build(new CacheLoader<String, Templates>() {
        @Override
        public Templates load(String anchorAndResource) throws Exception {
          String anchor = StringUtils.substringBefore(anchorAndResource, CACHE_KEY_SEPARATOR);
          String resource = StringUtils.substringAfter(anchorAndResource, CACHE_KEY_SEPARATOR);
          // The system id is the resource URL, so relative URIs inside the stylesheet resolve
          // against it; prepareXSLT closes the reader that findXSLT opened.
          StreamSource xslt = findXSLT(findAnchorClass(anchor), resource);
          return XSLTHelper.prepareXSLT(xslt.getReader(), xslt.getSystemId());
        }

        /**
         * Findet die Klasse {@code c} für den Anchor-Namen {@code anchor}.
         */
        @Nonnull
        private <C> Class<C> findAnchorClass(String anchor) throws ClassNotFoundException {
          // Loaders are tried in this order: one bound to the thread, then the context loader
          // (which getCachedXSLT sets to the anchor's own loader), then this class's loader;
          // absent ones are skipped.
          ClassLoader dyn = (ClassLoader) ThreadBindings.get(ANCHOR_LOADER_KEY);
          ClassLoader ctxt = Thread.currentThread().getContextClassLoader();
          ClassLoader fallback = XSLTHelper.class.getClassLoader();
          return loadClass(anchor,
              Arrays.asList(Optional.fromNullable(dyn), Optional.fromNullable(ctxt), Optional.of(fallback)));
        }

        @Nonnull
        private <C> Class<C> loadClass(String className, Iterable<? extends Optional<ClassLoader>> loaders)
            throws ClassNotFoundException {
          // Returns from the first loader that finds the class; a miss only moves on to the next
          // loader, and if every loader misses, the ClassNotFoundException reaches getCachedXSLT,
          // which rethrows it wrapped in a RuntimeException.
          for (Optional<ClassLoader> l : loaders) {
            if (l.isPresent()) {
              Optional<Class<C>> c = tryLoadClass(className, l.get());
              if (c.isPresent()) { return c.get(); }
            }
          }

          throw new ClassNotFoundException("could not load class: " + className);
        }

        @Nonnull
        private <C> Optional<Class<C>> tryLoadClass(String className, ClassLoader loader) {
          try {
            Class<C> clazz = Casting.cast(loader.loadClass(className));
            return Optional.of(clazz);
          } catch (ClassNotFoundException e) {
            return Optional.absent();
          }
        }
      });

  static {
    LOG.debug("using TransformerFactory: {}", transformerFactoryToString(TRANSFORMATION_FACTORY));
  }

  /**
   * Attached to every transformer made by createTransformer; each callback, warnings included,
   * logs the message with its location at debug level and rethrows the same exception.
   */
  private static final ErrorListener ERROR_HANDLER = new ErrorListener() {
    @Override
    public void warning(TransformerException e) throws TransformerException {
      handleException(e);
    }

    @Override
    public void error(TransformerException e) throws TransformerException {
      handleException(e);
    }

    @Override
    public void fatalError(TransformerException e) throws TransformerException {
      handleException(e);
    }

    private void handleException(TransformerException e) throws TransformerException {
      LOG.debug("{}", e.getMessageAndLocation());
      throw e;
    }
  };

  private XSLTHelper() {
  }

  /**
   * Liefert ein {@link Closeable} für die gegebene XML-Source.
   */
  @CheckForNull
  public static Closeable closeable(final Source src) {
    // Prefers the byte stream over the reader; returns null when src is not a StreamSource or has
    // neither set, so callers must check before closing.
    if (src instanceof StreamSource) {
      StreamSource ss = (StreamSource) src;
      InputStream is = ss.getInputStream();
      return (is == null) ? ss.getReader() : is;
    }

    return null;
  }

  /**
   * Liefert ein {@link Closeable} für das gegebene XML-Result.
   */
  @CheckForNull
  public static Closeable closeable(final Result res) {
    // Same rule for results: the output stream wins over the writer, and null comes back for other
    // result types or when neither is set.
    if (res instanceof StreamResult) {
      StreamResult sr = (StreamResult) res;
      OutputStream os = sr.getOutputStream();
      return (os == null) ? sr.getWriter() : os;
    }

    return null;
  }

  /**
   * Liefert eine {@link TransformerFactory} für die aktuelle Ausführung. Default ist {@link #TRANSFORMATION_FACTORY}.
   */
  @Nonnull
  public static TransformerFactory getTransformerFactory() {
    // A value bound under TRANSFORMER_FACTORY_KEY wins; binding anything that is not a
    // TransformerFactory makes this cast throw ClassCastException.
    return (TransformerFactory) Optional.fromNullable(ThreadBindings.get(TRANSFORMER_FACTORY_KEY))
        .or(TRANSFORMATION_FACTORY);
  }

  /**
   * Prüft vorher, ob das XSLT bereits früher definiert wurde, und lädt es dann nur neu, wenn es nicht im Cache
   * {@link #TEMPLATES_BY_ORIGIN} liegt. Wenn das XSLT neu gelesen wird, so wird es im Cache
   * {@link #TEMPLATES_BY_ORIGIN} hinterlegt.
   *
   * @param anchorClass
   *          Klasse, in dessen Package das gesuchte XSLT-Template-File liegt
   * @param name
   *          Name des XSLTs-Template-Files
   */
  public static Templates getCachedXSLT(Class<?> anchorClass, String name) throws IOException, TransformerException {
    Thread t = Thread.currentThread();
    ClassLoader ccl = t.getContextClassLoader();
    try {
      // The anchor's loader becomes the context loader so the cache loader, if it runs, can
      // resolve the anchor class; finally restores the previous loader even when loading fails.
      t.setContextClassLoader(anchorClass.getClassLoader());
      return TEMPLATES_BY_ORIGIN.get(anchorClass.getName() + CACHE_KEY_SEPARATOR + name);
    } catch (ExecutionException e) {
      // IOException, TransformerException and unchecked causes are rethrown unchanged; other
      // checked causes, such as ClassNotFoundException, are wrapped in a RuntimeException.
      Throwable cause = e.getCause();
      Throwables.propagateIfPossible(cause, IOException.class, TransformerException.class);
      throw Throwables.propagate(cause);
    } finally {
      t.setContextClassLoader(ccl);
    }
  }

  /**
   * Sucht {@code name} relativ zu {@code anchorClass.getPackage()}.
   */
  @Nonnull
  public static StreamSource findXSLT(Class<?> anchorClass, String name) throws IOException {
    // Class.getResource resolves a plain name inside the anchor's package and a name starting with
    // '/' from the class path root; a missing resource throws NullPointerException with the
    // message "<name> not found".
    URL xslt = Objects.requireNonNull(anchorClass.getResource(name), name + " not found");
    // The source carries an open, buffered UTF-8 reader that the caller must close.
    return new StreamSource(Resources.asCharSource(xslt, Charsets.UTF_8).openBufferedStream(), xslt.toString());
  }

  @Nonnull
  public static Templates prepareXSLT(@WillClose final Reader xslt, @Nullable final String systemId)
      throws TransformerException {
    // try-with-resources closes the reader even when compiling fails; an IOException thrown while
    // closing is wrapped in a TransformerException.
    try (Reader in = xslt) {
      Source src = new StreamSource(in);

      if (systemId != null) {
        src.setSystemId(systemId);
      }

      return prepareXSLT(src);
    } catch (IOException e) {
      throw new TransformerException("failed to create templates", e);
    }
  }

  @Nonnull
  public static Templates prepareXSLT(final Source xslt) throws TransformerConfigurationException {
    // Counts every compile on the prepare milestone, cache loads included.
    MS_XSLT_PREPARE.hit();
    return getTransformerFactory().newTemplates(xslt);
  }

  /**
   * Liefert eine Instanz, welche die Identitäts-Transformation ermöglicht.
   * <p>
   * Ein Template wird dabei nur ein mal erstellt!
   */
  @Nonnull
  public static Templates getIdentityTransformation() {
    return IdentityTransformation.INSTANCE;
  }

  /**
   * Makes a fresh Transformer on each call, so one Templates can be shared while each
   * transformation works on its own transformer; the error listener is set before the resolver,
   * output properties and parameters are copied in.
   */
  @Nonnull
  public static Transformer createTransformer(final Templates xslt, final Map<String, ?> parameters,
      final Map<String, String> outputProperties, @Nullable final URIResolver resolver)
      throws TransformerConfigurationException {
    final Transformer t = xslt.newTransformer();
    t.setErrorListener(ERROR_HANDLER);

    if (resolver != null) {
      t.setURIResolver(resolver);
    }

    for (Map.Entry<String, String> op : outputProperties.entrySet()) {
      t.setOutputProperty(op.getKey(), op.getValue());
    }

    for (Map.Entry<String, ?> p : parameters.entrySet()) {
      t.setParameter(p.getKey(), p.getValue());
    }

    return t;
  }

  /**
   * Wendet die {@code xslt} ohne Parameter und Output-Properties auf {@code in} an und schreibt das Resultat in
   * {@code out}.
   */
  public static void transform(final Templates xslt, @WillClose final Reader in, @WillClose final Writer out)
      throws TransformerException, IOException {
    transform(xslt, ImmutableMap.<String, Object> of(), ImmutableMap.<String, String> of(), in, out, null);
  }

  public static void transform(final Templates xslt, final Map<String, Object> parameters,
      final Map<String, String> outputProperties, @WillClose final Reader in, @WillClose final Writer out,
      @Nullable final URIResolver resolver) throws TransformerException, IOException {
    // The nested resources close the writer first and then the reader, also when the
    // transformation throws.
    try (Reader i = in) {
      try (Writer o = out) {
        transform(xslt, parameters, outputProperties, new StreamSource(i), new StreamResult(o), resolver);
      }
    }
  }

  public static void transform(final Templates xslt, final Map<String, ?> parameters,
      final Map<String, String> outputProperties, final Source xmlSource, final Result outputTarget,
      @Nullable final URIResolver resolver) throws TransformerException {
    // Neither the source nor the result is closed here.
    MS_XSLT_TRANSFORM.hit();

    createTransformer(xslt, parameters, outputProperties, resolver).transform(xmlSource, outputTarget);
  }

  private static String transformerFactoryToString(final TransformerFactory tf) {
    return tf.getClass().getName(); // Java 17 forbids reflecting on the JDK's own factory
  }

  /**
   * Identitäts-Transformation.
   */
  private static enum IdentityTransformation implements Templates {
    INSTANCE;

    @Override
    public Transformer newTransformer() throws TransformerConfigurationException {
      // Asks the factory in effect at call time for a new copy transformer, so a thread-bound
      // factory applies; it gets the logging error listener only when made through
      // createTransformer.
      return getTransformerFactory().newTransformer();
    }

    @SuppressWarnings("null")
    @Override
    public Properties getOutputProperties() {
      try {
        // Builds a throwaway transformer just to read its properties; a configuration failure
        // becomes a RuntimeException because this interface method declares no checked exception.
        return newTransformer().getOutputProperties();
      } catch (TransformerConfigurationException e) {
        throw Throwables.propagate(e);
      }
    }
  }
}
