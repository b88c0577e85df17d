/*
 * Implements a JAXB binding by pairing a document type with a supplier of its JAXBContext. Every
 * DocumentType method forwards unchanged to the wrapped type, while the context, package and root
 * element class name come from the supplier, which the constructors pass through
 * JAXBContexts.cached before storing it. Two bindings are equal when both their types and their
 * stored suppliers are equal, and the hash code combines the same two values.
 */
package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.global.buildinfo.Version;
import ch.ipi.esv.util.xml.DocumentType;
import ch.ipi.esv.util.xml.SchemaLanguage;
import ch.ipi.esv.util.xml.SchemaScope;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * JAXB-Binding zu einem {@link DocumentType}.
 */
class AbstractBinding implements BindingType {
  private static final long serialVersionUID = 1353034079L;
  private static final int HASH_PRIME = 37;
  private final DocumentType type;
  private final JAXBContexts.JAXBContextSupplier contextSupplier;

  /**
   * Builds the supplier from the package name and the fully qualified root element class name via
   * JAXBContexts.generated, then continues in the other constructor.
   */
  public AbstractBinding(DocumentType type, String packageName, String rootElementClassName) {
    this(type, JAXBContexts.generated(packageName, rootElementClassName));
  }

  public AbstractBinding(DocumentType type, JAXBContexts.JAXBContextSupplier contextSupplier) {
    this.type = type;
    // Equality and hashing use this wrapped supplier, not the one passed in, so they depend on
    // what JAXBContexts.cached returns.
    this.contextSupplier = JAXBContexts.cached(contextSupplier);
  }

  @Override
  public JAXBContext getJAXBContext() {
    return contextSupplier.get();
  }

  @Override
  public String getPackage() {
    return contextSupplier.getPackage();
  }

  @Override
  public String getRootElementClassName() {
    return contextSupplier.getRootElementClassName();
  }

  @Override
  public boolean equals(final Object other) {
    // instanceof also accepts subclasses; any other object, including null, is unequal.
    if (other instanceof AbstractBinding) {
      AbstractBinding otherBinding = (AbstractBinding) other;
      return type.equals(otherBinding.type) && contextSupplier.equals(otherBinding.contextSupplier);
    }
    return false;
  }

  @Override
  public int hashCode() {
    int typeHash = type.hashCode();
    int contextSupplierHash = contextSupplier.hashCode();
    // For example, a type hash of 2 and a supplier hash of 5 give 37 * 2 + 5 = 79; equal bindings
    // have equal parts and therefore equal hashes, and int overflow simply wraps.
    return HASH_PRIME * typeHash + contextSupplierHash;
  }

  @Override
  public XMLReader createReader() throws ParserConfigurationException, SAXException {
    return type.createReader();
  }

  @Override
  public XMLReader createReader(final boolean validateXML) throws ParserConfigurationException, SAXException {
    return type.createReader(validateXML);
  }

  @Override
  public SAXParser createParser() throws ParserConfigurationException, SAXException {
    return type.createParser();
  }

  @Override
  public SAXParser createParser(final boolean validateXML) throws ParserConfigurationException, SAXException {
    return type.createParser(validateXML);
  }

  @Override
  public DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    return type.createDocumentBuilder();
  }

  @Override
  public DocumentBuilder createDocumentBuilder(final boolean validateXML) throws ParserConfigurationException {
    return type.createDocumentBuilder(validateXML);
  }

  @Override
  public InputSource createSource(final String document) {
    return type.createSource(document);
  }

  @Override
  public String getName() {
    return type.getName();
  }

  @Override
  public String getDescription() {
    return type.getDescription();
  }

  @Override
  public String getNamespace() {
    return type.getNamespace();
  }

  @Override
  public Version getVersion() {
    return type.getVersion();
  }

  @Override
  public String getVersionString() {
    return type.getVersionString();
  }

  @Override
  public SchemaScope getScope() {
    return type.getScope();
  }

  @Override
  public File getPhysicalSchemaLocation() {
    return type.getPhysicalSchemaLocation();
  }

  @Override
  public String getPublicID() {
    return type.getPublicID();
  }

  @Override
  public String getRootElementName() {
    return type.getRootElementName();
  }

  @Override
  public SchemaLanguage getSchemaLanguage() {
    return type.getSchemaLanguage();
  }

  @Override
  public String getSystemID() {
    return type.getSystemID();
  }

  @Override
  public Schema getSchema() {
    return type.getSchema();
  }

  @Override
  public String getContent() {
    return type.getContent();
  }

  @Override
  public InputStream getContentInputStream() {
    return type.getContentInputStream();
  }

  @Override
  public Reader getContentReader() {
    return type.getContentReader();
  }

}
