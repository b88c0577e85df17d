package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.xml.DocumentType;
import ch.ipi.esv.util.xml.ParserFactory;
import ch.ipi.esv.util.xml.SchemaLanguage;
import ch.ipi.esv.util.xml.XMLDocument;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.util.JAXBSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Wrapper around JAXB marshalling and unmarshalling.<br>
 * 
 * We use thread bindings to encode additional properties. By default a
 * {@link IPIValidationEventHandler} collects the validation events, and
 * failures reported by it are thrown after marshalling or unmarshalling.
 */
@Slf4j
public final class Bindings {

  //
  // property dictionary
  //

  // unmarshall properties

  public static final String KEY_JAXB_PROPS = "*jaxb-extra-properties*";

  // marshall properties

  /** Default UTF-8. */
  public static final String KEY_MARSHALL_ENCODING = "*marshall-encoding*";

  /** Default TRUE. */
  public static final String KEY_MARSHALL_FORMATTED = "*marshall-formatted*";

  // cross properties

  /** Default a new {@link IPIValidationEventHandler}. */
  public static final String KEY_VALIDATION_HANDLER = "*validation-event-handler*";

  /** Default none. */
  public static final String KEY_MARSHALL_LISTENER = "*marshall-listener*";

  /** Default none. */
  public static final String KEY_UNMARSHALL_LISTENER = "*unmarshall-listener*";

  // no instances
  private Bindings() {
    // EMPTY
  }

  //
  // BindingType
  //

  /**
   * Creates a custom BindingType with the given jaxb package.
   * 
   * @param packageName
   *          The class packagename containing all jaxb classes.
   * 
   * @param rootElementClassName
   *          the class name of the root element, see {@link BindingType}
   */
  public static BindingType createBinding(DocumentType documentType, String packageName,
      String rootElementClassName) {
    return new AbstractBinding(documentType, packageName, rootElementClassName);
  }

  //
  // Marshalling
  //

  /**
   * Marshalls the given objectTree according to the type, validating against
   * the type schema.
   * 
   * @throws JAXBException
   *           during marshalling
   * 
   * @see #marshalToString(BindingType, Object, boolean)
   */
  public static XMLDocument marshalToXMLDocument(BindingType type, Object objectTree)
      throws JAXBException {
    return marshalToXMLDocument(type, objectTree, true);
  }

  /**
   * Marshalls the given objectTree according to the type.
   * 
   * @param validateXML
   *          if false, validation is skipped for performance.
   * @return the marshalled xml document.
   * @throws JAXBException
   *           during marshalling
   * 
   * @see #marshalToString(BindingType, Object, boolean)
   */
  public static XMLDocument marshalToXMLDocument(BindingType type, Object objectTree,
      boolean validateXML) throws JAXBException {
    return XMLDocument.fromCharacters(type, //
        marshalToString(type, objectTree, validateXML));
  }

  /**
   * @see #marshalToString(BindingType, Object, boolean)
   */
  public static String marshalToString(BindingType type, Object objectTree)
      throws JAXBException {
    return marshalToString(type, objectTree, true);
  }

  /**
   * Marshals the given objectTree according to the type.
   * 
   * @param validateXML
   *          if false, validation is skipped for performance.
   * @return the xml document as string.
   * @throws JAXBException
   *           during marshalling
   */
  public static String marshalToString(BindingType type, Object objectTree,
      boolean validateXML) throws JAXBException {
    Writer result = new CharArrayWriter();
    marshal(type, objectTree, new StreamResult(result), validateXML);
    return result.toString();
  }

  /**
   * Marshalls the given object tree as a xml fragment.
   */
  public static String marshalToFragmentString(BindingType type, Object objectTree,
      boolean validateXML) throws JAXBException {

    Writer result = new CharArrayWriter();

    Marshaller marshaller = createMarshaller(type, validateXML, true);

    try {
      marshaller.marshal(objectTree, new StreamResult(result));
    } finally {
      // This runs in a finally block so that failures the handler recorded are raised even when
      // marshal returns normally. If marshal itself threw, a MarshalException thrown here replaces
      // that original exception.
      inspectValidationEvents(marshaller);
    }

    return result.toString();
  }

  /**
   * Marshals the objectTree to something that can handle a JAXB result.
   */
  public static void marshal(BindingType type, Object objectTree, Result result)
      throws JAXBException {
    marshal(type, objectTree, result, true);
  }

  /**
   * Marshals the objectTree to something that can handle a JAXB result.
   */
  public static void marshal(BindingType type, Object objectTree, Result result,
      boolean validateXML) throws JAXBException {

    final Marshaller marshaller = createMarshaller(type, validateXML, false);

    try {
      marshaller.marshal(objectTree, result);
    } finally {
      inspectValidationEvents(marshaller);
    }
  }

  /**
   * Uses a streaming JAXBSource for marshalling.
   * 
   * If the event handler is a IPIValidationEventHandler it is set to fail fast.
   */
  public static SAXSource marshalToSource(BindingType type, Object objectTree)
      throws JAXBException {
    return marshalToSource(type, objectTree, true);
  }

  /**
   * Uses a streaming JAXBSource for marshalling.
   * 
   * If the event handler is a IPIValidationEventHandler it is set to fail fast.
   */
  public static SAXSource marshalToSource(BindingType type, Object objectTree,
      boolean validateXML) throws JAXBException {
    final Marshaller m = createMarshaller(type, validateXML, false);
    // A JAXBSource marshals lazily while it is being read, and no inspectValidationEvents follows.
    // Failures can therefore only surface by the handler stopping processing. This changes the
    // handler in place, so a thread-bound IPIValidationEventHandler stays fail-fast for later
    // calls on this thread.
    ensureFailFast(m.getEventHandler());
    return new JAXBSource(m, objectTree);
  }

  @Nonnull
  private static Marshaller createMarshaller(BindingType type, boolean validateXML,
      boolean asFragment) throws JAXBException, PropertyException {
    JAXBContext jaxbContext = type.getJAXBContext();
    Marshaller marshaller = jaxbContext.createMarshaller();

    marshaller.setListener(getMarshallListener());
    // A thread-bound handler is the same instance for every call on the thread. Its recorded
    // events are never cleared, so a failure from an earlier call is reported again by later
    // inspections.
    marshaller.setEventHandler(getValidationEventHandler());

    // Without a schema, marshalling does not validate against the type schema at all.
    if (validateXML) {
      marshaller.setSchema(type.getSchema());
    }

    if (asFragment) {
      // In fragment mode no document-level events are produced, so the output has no XML
      // declaration.
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
    }

    marshaller.setProperty(Marshaller.JAXB_ENCODING, getMarshallEncoding());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, getMarshallFormatted());

    final String nameSpace = type.getNamespace();
    final String systemID = type.getSystemID();
    if (systemID != null) {
      // in case of no namespace use the noNamespaceSchemaLocation property
      if ("".equals(nameSpace)) {
        marshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, systemID);
      } else {
        marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, nameSpace + " "
            + systemID);
      }
    }

    // Extra properties are applied last, so they can override the encoding, formatting and schema
    // location set above. A property the marshaller rejects is logged at info and skipped, not
    // thrown. The unmarshaller gets the same map, so a key meant for only one side is just logged
    // by the other.
    for (Map.Entry<String, Object> prop : getExtraProperties().entrySet()) {
      String k = prop.getKey();
      Object v = prop.getValue();
      try {
        marshaller.setProperty(k, v);
      } catch (PropertyException e) {
        String msg = String.format("marshaller property failed: %s=%s", k, v);
        log.info(msg, e);
      }
    }

    return marshaller;
  }

  //
  // Unmarshalling
  //

  /**
   * see
   * {@link #unmarshalString(BindingType, String, boolean)}
   */
  public static Object unmarshalXMLDocument(XMLDocument document)
      throws JAXBException, SAXException,
      ParserConfigurationException {
    return unmarshalXMLDocument(document, true);
  }

  /**
   * see
   * {@link #unmarshalString(BindingType, String, boolean)}
   */
  public static Object unmarshalXMLDocument(XMLDocument document, boolean validateXML)
      throws JAXBException, SAXException,
      ParserConfigurationException {
    // This throws ClassCastException if the document's type is not a BindingType.
    final BindingType type = (BindingType) document.getType();
    return unmarshalFromSource(type, document.getSource(validateXML), validateXML);
  }

  /**
   * Creates a object tree out of the string using the given binding type.
   * 
   * @param type
   *          The type defines the target objectTree generated
   * @param input
   *          the xml to parse
   * @return The unmarshalled object tree.
   * @throws JAXBException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public static Object unmarshalString(BindingType type, String input)
      throws JAXBException, SAXException,
      ParserConfigurationException {
    return unmarshalString(type, input, true);
  }

  /**
   * Creates a object tree out of the string using the given binding type
   * optionally performing xml schema validation of the given document.
   * 
   * @param type
   *          The type defines the target objectTree generated
   * @param input
   *          the xml to parse
   * @param validateXML
   *          if false, validation is skipped.
   * @return The unmarshalled object tree.
   * @throws JAXBException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public static Object unmarshalString(BindingType type, String input,
      boolean validateXML) throws JAXBException,
      SAXException, ParserConfigurationException {
    return unmarshalFromInputSource(type, type.createSource(input), validateXML);
  }

  /**
   * Creates an object tree out of the given input source.
   * 
   * @throws JAXBException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public static Object unmarshalFromInputSource(BindingType type, InputSource input)
      throws JAXBException, SAXException,
      ParserConfigurationException {
    return unmarshalFromInputSource(type, input, true);
  }

  /**
   * Creates an object tree out of the given input source.
   * 
   * Note: If validateXML is false the type schema is not applied.
   * 
   * @param validateXML
   *          if false, validation is skipped.
   * @throws JAXBException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  public static Object unmarshalFromInputSource(BindingType type,
      InputSource input, boolean validateXML) throws JAXBException, SAXException,
      ParserConfigurationException {
    SchemaLanguage schemaLanguage = type.getSchemaLanguage();
    // This check only runs when assertions are enabled with -ea.
    assert schemaLanguage != null;
    // parse through a reader created for the type's schema language
    XMLReader xmlReader = ParserFactory.createReader(schemaLanguage, validateXML);
    SAXSource source = new SAXSource(xmlReader, input);
    return unmarshalFromSource(type, source, validateXML);
  }

  public static Object unmarshalFromSource(BindingType type, Source input)
      throws JAXBException, SAXException,
      ParserConfigurationException {
    return unmarshalFromSource(type, input, true);
  }

  public static Object unmarshalFromSource(BindingType type, Source input,
      boolean validateXML) throws JAXBException, SAXException,
      ParserConfigurationException {
    final Unmarshaller unmarshaller = createUnmarshaller(type, validateXML);
    try {
      // The finally block raises recorded failures even after a successful unmarshal. An
      // UnmarshalException thrown there replaces any exception thrown by unmarshal.
      return unmarshaller.unmarshal(input);
    } finally {
      inspectValidationEvents(unmarshaller);
    }
  }

  @Nonnull
  private static Unmarshaller createUnmarshaller(BindingType type, boolean validateXML)
      throws JAXBException {
    JAXBContext jaxbContext = type.getJAXBContext();
    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
    unmarshaller.setListener(getUnmarshallListener());
    unmarshaller.setEventHandler(getValidationEventHandler());

    if (validateXML) {
      unmarshaller.setSchema(type.getSchema());
    }

    for (Map.Entry<String, Object> prop : getExtraProperties().entrySet()) {
      String k = prop.getKey();
      Object v = prop.getValue();
      try {
        unmarshaller.setProperty(k, v);
      } catch (PropertyException e) {
        String msg = String.format("unmarshaller property failed: %s=%s", k, v);
        log.info(msg, e);
      }
    }

    return unmarshaller;
  }

  //
  // internal thread binding helpers
  //

  @Nonnull
  private static Map<String, Object> getExtraProperties() {
    @SuppressWarnings("unchecked")
    final Map<String, Object> extra = //
    (Map<String, Object>) ThreadBindings.get(Bindings.KEY_JAXB_PROPS);
    // No bound map means no extra properties. A bound map is used as is and must map strings to
    // values.
    return extra == null ? ImmutableMap.<String, Object> of() : extra;
  }

  @Nonnull
  private static Boolean getMarshallFormatted() {
    final Boolean formatted = //
    (Boolean) ThreadBindings.get(Bindings.KEY_MARSHALL_FORMATTED);
    // A bound value that is not a Boolean fails here with ClassCastException.
    return formatted == null ? Boolean.TRUE : formatted;
  }

  @Nonnull
  private static String getMarshallEncoding() {
    // Any bound object is used through its toString, and nothing bound means "UTF-8".
    return Objects.toString(ThreadBindings.get(Bindings.KEY_MARSHALL_ENCODING), "UTF-8");
  }

  @CheckForNull
  private static Marshaller.Listener getMarshallListener() {
    // This is null when nothing is bound, and passing null to setListener sets no listener.
    return (Marshaller.Listener) ThreadBindings.get(Bindings.KEY_MARSHALL_LISTENER);
  }

  @CheckForNull
  private static Unmarshaller.Listener getUnmarshallListener() {
    return (Unmarshaller.Listener) ThreadBindings.get(Bindings.KEY_UNMARSHALL_LISTENER);
  }

  @Nonnull
  private static ValidationEventHandler getValidationEventHandler() {
    // When no handler is bound, each call gets a new handler, so events never carry over between
    // calls.
    final ValidationEventHandler h = //
    (ValidationEventHandler) ThreadBindings.get(Bindings.KEY_VALIDATION_HANDLER);

    // default handler if none is bound
    return h == null ? new IPIValidationEventHandler() : h;
  }

  /**
   * Sets failFast on the event handler if it is a IPIValidationEventHandler.
   */
  private static void ensureFailFast(ValidationEventHandler h) {
    // Other handler types are left unchanged.
    if (h instanceof IPIValidationEventHandler) {
      ((IPIValidationEventHandler) h).setFailFast(true);
    }
  }

  /**
   * For marshalling.
   */
  private static void inspectValidationEvents(Marshaller marshaller)
      throws JAXBException {
    ValidationEventHandler h = marshaller.getEventHandler();

    // Only IPIValidationEventHandler keeps recorded failures. With other handlers, only their own
    // return values from handleEvent decide whether processing aborts.
    if (h instanceof IPIValidationEventHandler) {
      Optional<Tuple2<String, Throwable>> failed = //
      ((IPIValidationEventHandler) h).getFailureMessage();
      if (failed.isPresent()) {
        Tuple2<String, Throwable> msg = failed.get();
        // The message lists every recorded event, including warnings. The cause is the first
        // linked exception, which may be null.
        throw new MarshalException(msg.getFirst(), msg.getSecond());
      }
    }
  }

  /**
   * For unmarshalling.
   */
  private static void inspectValidationEvents(Unmarshaller unmarshaller)
      throws JAXBException {
    ValidationEventHandler h = unmarshaller.getEventHandler();

    if (h instanceof IPIValidationEventHandler) {
      Optional<Tuple2<String, Throwable>> failed = //
      ((IPIValidationEventHandler) h).getFailureMessage();
      if (failed.isPresent()) {
        Tuple2<String, Throwable> msg = failed.get();
        throw new UnmarshalException(msg.getFirst(), msg.getSecond());
      }
    }
  }
}
