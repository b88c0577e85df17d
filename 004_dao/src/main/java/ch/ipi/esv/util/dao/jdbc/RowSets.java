/*
 * Builds and converts JDBC row sets. A RowSetFactory is chosen once at class load: the configured
 * class name first, then the platform default. Listeners gathered from a thread binding, an extra
 * list and a given list are attached to web row sets before they are populated from a result set.
 * Row sets are turned into XML that is held in memory or spilled to a temp file, and read back
 * from it. Reading retries through a SAX parse with a driver content handler when the standard
 * reader reports a missing JAXP parser property. A nested factory creates driver row set classes
 * by reflection, and a listener writes a row set's XML to a new temp file on each change.
 */
package ch.ipi.esv.util.dao.jdbc;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.TempFiles;
import ch.ipi.esv.util.type.AutoCloseables;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.collection.ThreadBindings;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillNotClose;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.FilteredRowSet;
import javax.sql.rowset.JdbcRowSet;
import javax.sql.rowset.JoinRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;
import javax.sql.rowset.WebRowSet;
import javax.sql.rowset.spi.SyncFactory;
import javax.sql.rowset.spi.SyncFactoryException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility for handling RowSet.
 * <p>
 * @see JDBCSupport
 */
@SuppressWarnings({"CallToThreadYield","deprecation"})
public class RowSets {

  /**
   * No listeners are initially added.
   */
  public static final List<RowSetListener> NO_LISTENERS = ImmutableList.of();

  /**
   * {@code ThreadBindings} key to attach listeners to retrieve a rowset.
   */
  public static final String ROWSET_LISTENERS_BINDING_KEY = "*rowset-listeners*";

  private static final Logger LOG = LoggerFactory.getLogger(RowSets.class);

  // 2 * 1024 * 1024 = 2,097,152 bytes; XML larger than the threshold is spilled from memory to a
  // temp file, and the tunable xml_memory_threshold overrides it.
  private static final int DEFAULT_XML_MEMORY_THRESHOLD = 2 * 1024 * 1024;
  /**
   * @see FileBackedOutputStream#FileBackedOutputStream(int, boolean)
   */
  private static final int XML_MEMORY_THRESHOLD = Tunables.getInteger(RowSets.class, "xml_memory_threshold", DEFAULT_XML_MEMORY_THRESHOLD);


  // Static members only; never instantiated.
  private RowSets() {
  }

  /**
   * Returns the dynamically bound <tt>RowSetListener</tt>, which is searched from the
   * bindings at the time of invocation. Returns no listeners if no listeners are bound.
   * @return dynamic listeners or empty
   */
  @Nonnull
  public static List<RowSetListener> findDynamicListeners() {
    // The cast to Iterable is checked at run time, so a binding that is not an Iterable throws
    // ClassCastException; the element type is not checked here.
    @SuppressWarnings("unchecked")
    Iterable<RowSetListener> dynamic = (Iterable<RowSetListener>) ThreadBindings.get(ROWSET_LISTENERS_BINDING_KEY);
    // The copy is a snapshot, so later changes to the bound Iterable do not reach the returned
    // list; ImmutableList.copyOf throws NullPointerException on null elements.
    return dynamic == null ? NO_LISTENERS : ImmutableList.copyOf(dynamic);
  }


  /**
   * Combine a list of listeners with the list of dynamic listeners, as found by
   * {@link #findDynamicListeners()} and the list of extra listeners.
   */
  @Nonnull
  public static Iterable<RowSetListener> collectListeners(Iterable<? extends RowSetListener> listeners, RowSetListener... extraListeners) {
    final List<RowSetListener> dynamic = findDynamicListeners();
    final List<RowSetListener> extra = extraListeners.length > 0 ? Arrays.asList(extraListeners) : NO_LISTENERS;
    final List<RowSetListener> basic = ImmutableList.copyOf(listeners);

    final boolean noBasic = basic.isEmpty();
    final boolean noDynamic = dynamic.isEmpty();
    final boolean noExtra = extra.isEmpty();

    // When only the extra list or only the basic list is non-empty, it is returned as is; every
    // other mix, including dynamic listeners alone, goes through concat, which iterates dynamic,
    // then extra, then basic.
    if (noBasic && noDynamic && noExtra) {
      return NO_LISTENERS;
    } else if (noBasic && noDynamic) {
      return extra;
    } else if (noExtra && noDynamic) {
      return basic;
    } else {
      return Iterables.concat(dynamic, extra, basic);
    }
  }


  // Sentinel that findFactory maps to RowSetProvider.newFactory() instead of a class name.
  private static final String USE_DEFAULT = "<default>";
  // The default is the binary name of the nested factory class, hence the '$'.
  private static final String ROWSET_FACTORY_CLASSNAME
          = Tunables.getString(RowSets.class, "factory_name", "ch.ipi.esv.util.dao.jdbc.RowSets$OracleOJDBC6RowSetFactory");
  @CheckForNull
  private static final RowSetFactory DEFAULT_ROWSET_FACTORY;

  @CheckForNull
  public static RowSetFactory getDefaultFactory() {
    return DEFAULT_ROWSET_FACTORY;
  }

  static {
    final RowSetFactory other = findFactory(ROWSET_FACTORY_CLASSNAME);
    // If the configured factory cannot be created, the platform default is tried; that may also
    // yield null, so getDefaultFactory can return null.
    DEFAULT_ROWSET_FACTORY = other == null ? findFactory(USE_DEFAULT) : other;
    LOG.debug("using factory: {}", DEFAULT_ROWSET_FACTORY);

    try {
      // Looks up the reference optimistic sync provider through SyncFactory; a failure is only
      // logged and class loading goes on.
      SyncFactory.getInstance("com.sun.rowset.providers.RIOptimisticProvider");
    } catch (SyncFactoryException e) {
      LOG.debug("sync provider failure. (make sure that com.sun.rowset.providers package is visible).", e);
    }

  }

  @CheckForNull
  public static RowSetFactory findFactory(String rowsetFactoryClassname) {

    try {
      if (USE_DEFAULT.equals(rowsetFactoryClassname)) {
        return RowSetProvider.newFactory();
      } else {
        // The named class is loaded through JDBCSupport's class loader.
        return RowSetProvider.newFactory(rowsetFactoryClassname, JDBCSupport.class.getClassLoader());
      }
    } catch (SQLException e) {
      // Creation failures are logged and turned into null, which lets the static block fall back
      // to the default.
      LOG.info("rowset factory not created", e);
      return null;
    }
  }


  @Nonnull
  public static WebRowSet createAndPopulateWebRowSet(RowSetFactory factory, @Nullable String command, ResultSet rs, Iterable<? extends RowSetListener> listeners) throws SQLException {
    WebRowSet rows = factory.createWebRowSet();
    if (command != null) {
      rows.setCommand(command);
    }
    // Listeners are added before populate, so any event that populate fires reaches them,
    // including a WebRowSetPersister.
    for (RowSetListener l : listeners) {
      rows.addRowSetListener(l);
    }
    rows.populate(rs);
    return rows;
  }


  @Nonnull
  public static ByteSource toXML(WebRowSet rs) throws SQLException {
    // The second argument resets the buffer, and so deletes any temp file, when the stream is
    // finalized.
    try (FileBackedOutputStream tmp = new FileBackedOutputStream(XML_MEMORY_THRESHOLD, true)) {
      rs.writeXml(tmp);
      // Closing before asByteSource flushes all written bytes into the buffer; the
      // try-with-resources close afterwards closes it a second time.
      AutoCloseables.closeManuallyIO(tmp);
      return tmp.asByteSource();
    } catch (IOException e) {
      throw new SQLException("write to XML failed", e);
    }
  }


  @Nonnull
  public static WebRowSet fromXML(RowSetFactory factory, ByteSource xml) throws SQLException {
    try (InputStream in = xml.openBufferedStream()) {
      final WebRowSet wrs = factory.createWebRowSet();
      wrs.readXml(in);
      return wrs;

    } catch (SQLException e) {
      // Objects.toString turns a null message into "null", so startsWith cannot throw; the retry
      // opens the ByteSource again, so it must be readable more than once.
      if (Objects.toString(e.getMessage()).startsWith("No valid JAXP parser property specified")) {
        return fromXMLwithOracleWorkaround(factory, xml);
      } else {
        throw e;
      }

    } catch (IOException e) {
      throw new SQLException("read from XML source failed", e);
    }

  }

  @Nonnull
  private static WebRowSet fromXMLwithOracleWorkaround(RowSetFactory factory, ByteSource xml) throws SQLException {
    // A fresh stream is opened, so parsing restarts at the first byte.
    try (InputStream in = xml.openBufferedStream()) {
      final WebRowSet wrs = factory.createWebRowSet();
      parseToOracle(wrs, in);
      return wrs;

    } catch (IOException e) {
      throw new SQLException("parsing from XML source failed", e);
    }
  }


  // The caller owns and closes the stream.
  private static void parseToOracle(WebRowSet wrs, @WillNotClose InputStream in) throws SQLException, IOException {
    try {
      final SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      // no external entities are resolved from the parsed document
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final SAXParser parser = spf.newSAXParser();
      final XMLReader xmlReader = parser.getXMLReader();
      // The driver handler fills wrs as SAX events arrive; wrs is complete once parse returns.
      xmlReader.setContentHandler(getOracleWebRowSetContentHandler(wrs));
      xmlReader.parse(new InputSource(in));
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException | ParserConfigurationException | SAXException e) {
      throw new SQLException("XML parsing failed", e);
    }
  }


  private static ContentHandler getOracleWebRowSetContentHandler(WebRowSet wrs) throws SQLException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
    final Class<?> handlerClass = findClassOrNull("oracle.jdbc.rowset.OracleWebRowSetXmlReaderContHandler");
    if (handlerClass == null) {
      throw new SQLException("OracleWebRowSetXmlReaderContHandler not found");
    }
    // The handler is built through its constructor that takes a RowSet; setAccessible allows it to
    // be called even when it is not public.
    final Constructor<?> constructor = handlerClass.getDeclaredConstructor(RowSet.class);
    constructor.setAccessible(true);

    return Casting.cast(constructor.newInstance(wrs));
  }

  /**
   * RowSetFactory for JDBC-Oracle drivers.
   * <p>
   * Only the Oracle cached and web rowsets are provided; other rowset types, or rowset classes
   * missing from the classpath, raise an {@link SQLException}.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static class OracleOJDBC6RowSetFactory implements RowSetFactory {

    // Resolved once, when the nested class initializes; a null class makes the matching create
    // method throw "rowset type not supported".
    private static final Class<?> WEB_ROWSET = findClassOrNull("oracle.jdbc.rowset.OracleWebRowSet");
    private static final Class<?> CACHED_ROWSET = findClassOrNull("oracle.jdbc.rowset.OracleCachedRowSet");


    private static <T> T newInstance(@Nullable Class<?> clazz) throws SQLException {
      if (clazz == null) {
        throw unsupported();
      }
      try {
        // Class.newInstance calls the no-argument constructor; the result is cast to the caller's
        // expected type.
        return Casting.cast(clazz.newInstance());
      } catch (InstantiationException | IllegalAccessException e) {
        throw new SQLException("rowset factory failed", e);
      }
    }

    // Throws the exception itself, so the callers' throw statements are never reached.
    private static SQLException unsupported() throws SQLException {
      throw new SQLException("rowset type not supported");
    }

    @Override
    public WebRowSet createWebRowSet() throws SQLException {
      return newInstance(WEB_ROWSET);
    }

    @Override
    public CachedRowSet createCachedRowSet() throws SQLException {
      return newInstance(CACHED_ROWSET);
    }

    @Override
    public FilteredRowSet createFilteredRowSet() throws SQLException {
      throw unsupported();
    }

    @Override
    public JoinRowSet createJoinRowSet() throws SQLException {
      throw unsupported();
    }

    @Override
    public JdbcRowSet createJdbcRowSet() throws SQLException {
      throw unsupported();
    }

  }


  ////  RowSet Listener  ////////////////////////////////////////////////////////////

  private static final int MEMORY_THRESHOLD = 0;

  /**
   * Persists a web row set as XML into a new temporary file in the destination directory
   * whenever the row set changes. The cursor of the row set is reset afterwards.
   */
   public static class WebRowSetPersister implements RowSetListener {

    private static final Logger LOG = LoggerFactory.getLogger(WebRowSetPersister.class);
    /**
     * The identity hash of the loader goes into file names, so files written under different class
     * loaders can be told apart.
     */
    private static final int LOADER_ID = System.identityHashCode(WebRowSetPersister.class.getClassLoader());
    /**
     * Shared by all persisters: each new instance takes the next major number, while minorCounter
     * counts that instance's files; the second persister's third write gets the prefix
     * jdbc_result_<loader>_2_3_.
     */
    private static final AtomicLong MAJOR_COUNTER = new AtomicLong();

    private final AtomicLong minorCounter = new AtomicLong();
    private final Path destination;
    private final long major;

    public WebRowSetPersister() {
      this(TempFiles.getTempDirectory());
    }

    public WebRowSetPersister(Path destination) {
      this.destination = destination;
      this.major = MAJOR_COUNTER.incrementAndGet();
    }


    @Nonnull
    private OutputStream openDestination() throws IOException {
      final long minor = minorCounter.incrementAndGet();

      // createTempFile adds a unique part between prefix and suffix, so names never collide; the
      // destination directory must already exist.
      final Path dest = Files.createTempFile(destination, String.format("jdbc_result_%s_%s_%s_", LOADER_ID, major, minor), ".xml");

      LOG.debug("writing {}", dest);
      // The caller closes the stream.
      return new BufferedOutputStream(Files.newOutputStream(dest));
    }


    @Override
    public void rowSetChanged(RowSetEvent event) {
      Object src = event.getSource();
      // Events from other row set types are ignored.
      if (src instanceof WebRowSet) {
        persist((WebRowSet) src);
      }
    }

    @Override
    public void rowChanged(RowSetEvent event) {
      //nothing to do
    }

    @Override
    public void cursorMoved(RowSetEvent event) {
     // same
    }

    /**
     * Write failures are only logged; beforeFirst runs in finally, so the cursor is reset even
     * when writing failed, and a failure there is rethrown unchecked through Throwables.propagate.
     */
    private void persist(WebRowSet rs) {
      try {
        try (OutputStream tmp = openDestination()) {
          rs.writeXml(tmp);
        }
      } catch (IOException | SQLException e) {
        LOG.debug("persist failed", e);
      } finally {
        try {
          rs.beforeFirst();
        } catch (SQLException e) {
          Throwables.propagate(e);
        }
      }
    }

   }

  @CheckForNull
  private static Class<?> findClassOrNull(String clazzName) {
    try {
      // initialize=true runs the class's static initializers; this uses RowSets' loader, not the
      // JDBCSupport loader used by findFactory.
      return Class.forName(clazzName, true, RowSets.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      LOG.debug("not found: {}", clazzName);
      return null;
    }
  }

}
