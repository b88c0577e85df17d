package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.xml.stax.CatalogXMLResolver;
import ch.ipi.esv.util.xml.stax.DefaultXMLReporter;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.codehaus.stax2.XMLInputFactory2;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>
 * A factory for {@link XMLReader readers}, {@link XMLInputFactory input factories}, {@link XMLInputFactory2 input factories (StAX2)}, {@link DocumentBuilder document builders}, and {@link Document documents}
 * which are preconfigured to be namespace aware and to resolve entities through an XML catalog.
 * </p>
 * <p>
 * This factory has the following default configuration:<br>
 * entityResolver: resolves to predefined catalog<br>
 * errorHandler: a default error handler (SAX) or a default reporter (StAX, only when validating)<br>
 * validation is on for parsers, readers and document builders, and off for input factories
 * </p>
 *
 * @see XMLReader
 */
public class ParserFactory {
  static final String FEATURE_VALIDATION = "http://xml.org/sax/features/validation";
  static final String FEATURE_NAMESPACES = "http://xml.org/sax/features/namespaces";
  static final String FEATURE_NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
  private static final String FEATURE_USE_ENTITY_RESOLVER2 = "http://xml.org/sax/features/use-entity-resolver2";
  private static final String FEATURE_EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
  private static final String FEATURE_VALIDATION_SCHEMA = "http://apache.org/xml/features/validation/schema";
  private static final String FEATURE_VALIDATION_SCHEMA_FULL_CHECKING = "http://apache.org/xml/features/validation/schema-full-checking";
  private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  private static final CatalogManager CATALOG_MANAGER;
  private static final CatalogResolver CATALOG_RESOLVER;
  private static final XMLResolver XML_RESOLVER;

  static {
    CATALOG_MANAGER = new CatalogManager();
    CATALOG_RESOLVER = new CatalogResolver(CATALOG_MANAGER);
    XML_RESOLVER = new CatalogXMLResolver(CATALOG_RESOLVER);
  }

  private static final ErrorHandler DEFAULT_ERROR_HANDLER = new DefaultErrorHandler();
  private static final XMLReporter DEFAULT_XML_REPORTER = new DefaultXMLReporter();


  /**
   * This class can not be instantiated.
   */
  private ParserFactory() {
  }

  static final CatalogManager getCatalogManager() {
    return CATALOG_MANAGER;
  }

  static final CatalogResolver getCatalogResolver() {
    return CATALOG_RESOLVER;
  }

  static final XMLResolver getXMLResolver() {
    return XML_RESOLVER;
  }

  /**
   * Package-private shortcut that always builds a validating parser for the given schema language.
   */
  static final SAXParser createParser(final SchemaLanguage schemaLanguage) throws ParserConfigurationException, SAXException {
    return createParser(schemaLanguage, true);
  }

  // Create SAXParserFactory based on installed parser
  public static final SAXParser createParser(final SchemaLanguage schemaLanguage, final boolean validateXML) throws ParserConfigurationException, SAXException {
    // The implementation is whatever JAXP finds on the classpath. setFeature throws if that parser
    // does not recognise one of the Apache feature names below.
    final SAXParserFactory factory = SAXParserFactory.newInstance();

    // Set namespace awareness (true).
    // Namespace Awareness means that we are ensuring that elements and attributes will be processed with regard to the namespace prefixes and
    // WITHOUT factory feature "namespace-aware" = true the document has no namespace!
    factory.setValidating(validateXML);
    factory.setNamespaceAware(true);
    factory.setFeature(FEATURE_USE_ENTITY_RESOLVER2, true);
    // The contents of external general entities are not included. DOCTYPE and entity lookups still
    // go through the catalog resolver set on the reader.
    factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
    //
    // Set validation as requested
    factory.setFeature(FEATURE_VALIDATION, validateXML);
    // The schema validation features are only set for XML Schema; DTD and RELAX NG rely on the
    // generic validation flag alone. A null schemaLanguage throws NullPointerException here.
    if (schemaLanguage.equals(SchemaLanguage.XML_SCHEMA)) {
      factory.setFeature(FEATURE_VALIDATION_SCHEMA, validateXML);
      factory.setFeature(FEATURE_VALIDATION_SCHEMA_FULL_CHECKING, validateXML);
    }
    // The Apache parser has 2 features for controlling the feature
    // "namespaces" itself (which controls namespace-awareness) and
    // and feature "namespace-prefixes" (which controls whether or not
    // namespace prefixes (and namespace declaration attributes) are
    // returned via qualified node names). Here we want
    // namespaces ON, and the prefix features ON.
    factory.setFeature(FEATURE_NAMESPACES, true);
    factory.setFeature(FEATURE_NAMESPACE_PREFIXES, true);

    // Get SAX Parser from the factory
    final SAXParser saxParser = factory.newSAXParser();

    // The reader comes back already configured, so callers of createParser get the catalog
    // resolver and the default error handler too.
    configureXMLReader(saxParser.getXMLReader());
    return saxParser;
  }

  @Deprecated
  public static final XMLReader createReader() throws ParserConfigurationException, SAXException {
    return createReader(true);
  }

  public static final XMLReader createReader(final SchemaLanguage schemaLanguage) throws ParserConfigurationException, SAXException {
    return createReader(schemaLanguage, true);
  }

  @Deprecated
  public static final XMLReader createReader(final boolean validateXML) throws ParserConfigurationException, SAXException {
    return createReader(SchemaLanguage.XML_SCHEMA, validateXML);
  }

  public static final XMLReader createReader(final SchemaLanguage schemaLanguage, final boolean validateXML) throws ParserConfigurationException, SAXException {
    final XMLReader reader = createParser(schemaLanguage, validateXML).getXMLReader();
    configureXMLReader(reader);
    return reader;
  }

  /**
   * Every reader handed out resolves entities through the shared catalog and reports errors to the
   * shared default handler, replacing whatever the parser had before.
   */
  private static final void configureXMLReader(final XMLReader reader) throws SAXException {
    reader.setEntityResolver(CATALOG_RESOLVER);
    reader.setErrorHandler(DEFAULT_ERROR_HANDLER);
    reader.setFeature(FEATURE_NAMESPACES, true);
    reader.setFeature(FEATURE_NAMESPACE_PREFIXES, true);
  }

  @Deprecated
  public static final XMLInputFactory createInputFactory() {
    return createInputFactory(false);
  }

  public static final XMLInputFactory createInputFactory(final SchemaLanguage schemaLanguage) {
    return createInputFactory(schemaLanguage, false);
  }

  /**
   * The cast only succeeds when the installed StAX implementation is a StAX2 one; otherwise it
   * throws ClassCastException.
   */
  public static final XMLInputFactory2 createInputFactory2() {
    return (XMLInputFactory2)createInputFactory();
  }

  public static final XMLInputFactory2 createInputFactory2(final SchemaLanguage schemaLanguage) {
    return (XMLInputFactory2)createInputFactory(schemaLanguage);
  }

  @Deprecated
  public static final XMLInputFactory createInputFactory(final boolean validateXML) {
    return createInputFactory(SchemaLanguage.XML_SCHEMA, validateXML);
  }

  /**
   * StAX validation is only switched on for DTDs. For XML Schema and RELAX NG, validateXML only
   * installs the reporter and no validation happens.
   */
  public static final XMLInputFactory createInputFactory(final SchemaLanguage schemaLanguage, final boolean validateXML) {
    final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    inputFactory.setXMLResolver(XML_RESOLVER);

    // the StAX validating property is only switched on for DTDs
    if (validateXML) {
      if (schemaLanguage.equals(SchemaLanguage.DTD)) {
        inputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.TRUE);
      }
      // The reporter is set only when validating; non-validating factories keep the
      // implementation's default reporting.
      inputFactory.setXMLReporter(DEFAULT_XML_REPORTER);
    }

    return inputFactory;
  }

  @Deprecated
  public static final XMLInputFactory2 createInputFactory2(final boolean validateXML) {
    return (XMLInputFactory2)createInputFactory(validateXML);
  }

  public static final XMLInputFactory2 createInputFactory2(final SchemaLanguage schemaLanguage, final boolean validateXML) {
    return (XMLInputFactory2)createInputFactory(schemaLanguage, validateXML);
  }

  @Deprecated
  public static final DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    return createDocumentBuilder(true);
  }

  public static final DocumentBuilder createDocumentBuilder(final SchemaLanguage schemaLanguage) throws ParserConfigurationException {
    return createDocumentBuilder(schemaLanguage, true);
  }

  @Deprecated
  public static final DocumentBuilder createDocumentBuilder(final boolean validateXML) throws ParserConfigurationException {
    return createDocumentBuilder(SchemaLanguage.XML_SCHEMA, validateXML);
  }

  /**
   * Creates a namespace aware document builder which resolves entities through the catalog.
   * For XML Schema the schema validation features are set according to {@code validateXML}.
   *
   * @param schemaLanguage
   *          the schema language the document is validated against
   * @param validateXML
   *          if the XML document is validated or not
   * @return a document builder
   * @throws ParserConfigurationException
   *           if the parser has a parser configuration error
   */
  public static final DocumentBuilder createDocumentBuilder(final SchemaLanguage schemaLanguage, final boolean validateXML) throws ParserConfigurationException {
    // Get factory
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validateXML);
    factory.setNamespaceAware(true); // never forget this!
    factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
    // Entity references stay in the tree as reference nodes instead of being replaced by their
    // content.
    factory.setExpandEntityReferences(false);
    if (schemaLanguage.equals(SchemaLanguage.XML_SCHEMA)) {
      factory.setFeature(FEATURE_VALIDATION_SCHEMA, validateXML);
      factory.setFeature(FEATURE_VALIDATION_SCHEMA_FULL_CHECKING, validateXML);
    }
    // The schema language attribute is set for every language, DTD included. An implementation
    // that does not support the attribute or value throws IllegalArgumentException.
    factory.setAttribute(SCHEMA_LANGUAGE, schemaLanguage.getValue());

    // Get builder
    final DocumentBuilder builder = factory.newDocumentBuilder();
    // The resolver and error handler can only be set on the builder, not on the factory, so they
    // are applied after creation.
    builder.setEntityResolver(ParserFactory.getCatalogResolver());
    builder.setErrorHandler(DEFAULT_ERROR_HANDLER);

    return builder;
  }

  /**
   * Parses the XML document into a DOM document with a validating document builder
   * for the schema language of the document's type.
   *
   * @param xmlDocument
   *          The XML document
   * @return The parsed document as DOM document
   * @throws ParserConfigurationException
   *           Signals a serious configuration error
   * @throws SAXException
   *           For all parser errors
   * @throws IOException
   *           if any I/O errors occur
   */
  public static final Document parseWithDocumentBuilder(final XMLDocument xmlDocument) throws ParserConfigurationException, SAXException, IOException {
    return parseWithDocumentBuilder(xmlDocument, true);
  }

  public static final Document parseWithDocumentBuilder(final XMLDocument xmlDocument, final boolean validateXML) throws ParserConfigurationException, SAXException, IOException {
    final SchemaLanguage schemaLanguage = xmlDocument.getType().getSchemaLanguage();
    // This is only checked when assertions are enabled. Without them a null language fails with
    // NullPointerException in createDocumentBuilder.
    assert schemaLanguage != null;
    return createDocumentBuilder(schemaLanguage, validateXML).parse(xmlDocument.getInputSource());
  }
}
