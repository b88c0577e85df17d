package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.global.buildinfo.Version;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Describes one kind of XML document: its identity (name, namespace, version, public and system
 * IDs), where its schema is found, and factories for parsers set up for it. Because it extends
 * Serializable, implementations need serializable fields. CatalogResourceResolver matches types on
 * their public ID, their system ID or the file name of the physical schema location. The boolean
 * create methods take validateXML. With false, external references go through
 * CatalogResourceResolver instead of schema validation.
 */
public interface DocumentType extends Serializable {

   /**
    * Marks a type without namespace, so that getNamespace never has to return null.
    */
   public static final String NO_NAMESPACE = "";

   /**
    * Non-null identifying name. In DocumentTypeImpl it takes part in equals and hashCode and
    * appears in schema error messages. The resolver does not use it for matching.
    */
   @Nonnull
   String getName();

   /**
    * Specific description of this document type.
    *
    * @return the description, not {@code null}
    */
   @Nonnull
   String getDescription();

   /**
    * Get namespace of the document type.
    *
    * @return namespace of the document type (never {@code null}).
    *         The value {@link DocumentType#NO_NAMESPACE} is used
    *         for document types without namespace
    */
   @Nonnull
   String getNamespace();

   /**
    * Get the version of the document type.
    *
    * @return the version or {@code null}
    */
   @CheckForNull
   Version getVersion();

   /**
    * Get the version of the document type.
    *
    * @return the version or {@code null}
    */   @CheckForNull
    String getVersionString();

   /**
    * The scope of the document type.
    *
    * @return the scope
    */
   @CheckForNull
   SchemaScope getScope();

   /**
    * Get name of the root element of the document type.
    *
    * @return root element name or {@code null}, if not defined for this document type
    */
   @CheckForNull
   String getRootElementName();

   /**
    * The public ID for the document type.
    *
    * @return the public ID or {@code null}, if not defined for this document type
    */
   @CheckForNull
   String getPublicID();

   /**
    * The system ID for the document type.
    *
    * @return the system ID or {@code null}, if not defined for this document type
    */
   @CheckForNull
   String getSystemID();

   /**
    * Schema language used for the document type.
    *
    * @return the schema language or {@code null}
    */
   @CheckForNull
   SchemaLanguage getSchemaLanguage();

   /**
    * Get file name of the physical schema.
    *
    * @return file name inside a JAR or {@code null}, if none available
    */
   @CheckForNull
   File getPhysicalSchemaLocation();

   /**
    * Create a new {@link Schema} for validation.
    *
    * @return the schema or {@code null}, if not available
    */
   @CheckForNull
   Schema getSchema();

   /**
    * Get the content of the physical schema.
    * Note: the content has to be in JAxp-compliant format
    * (with no leading Unicode characters).
    *
    * @return content of the schema or {@code null}, if not available
    */
   @CheckForNull
   String getContent();


   /**
    * Create an {@link InputStream} to read the schema.
    *
    * @return InputStream to read the schema or {@code null}, if not available
    */
   @CheckForNull
   InputStream getContentInputStream();

   /**
    * Create a {@link Reader} to read the schema.
    *
    * @return Reader to read the schema or {@code null}, if not available
    */
   @CheckForNull
   Reader getContentReader();


   /**
    * Create new SAXParser which can be used to parse documents of this type.<br>
    * <br>
    * The parser is namespace-aware and is using a
    * {@link ParserConfigurationSettings#DEFAULT_EXTERNAL_SCHEMAS default} or
    * {@link DocumentType#getSchema() document type related external schema}
    * depending on {@link #getSchemaLanguage()}.<br>
    * <br>
    *
    * @return SAXParser which can be used to parse documents of this type
    * @throws ParserConfigurationException
    * @throws SAXException
    */
   @Nonnull
   SAXParser createParser() throws ParserConfigurationException, SAXException;

   /**
    * Create new SAXParser which can be used to parse documents of this type.<br>
    * If {@code validateXML == false} the parser is non-validation and the {@link CatalogResourceResolver}.
    * is used to resolve the external references.<br><br>
    *
    * @return SAXParser which can be used to parse documents of this type
    * @throws ParserConfigurationException
    * @throws SAXException
    *
    * @see {@link #createParser()}
    * @see {@link ParserConfigurationSettings}
    * @see {@link ParserFactory}
    */
   @Nonnull
   SAXParser createParser(boolean validateXML) throws ParserConfigurationException, SAXException;

   /**
    * Create new XMLReader which can be used to parse documents of this type.
    * If the schema for document type is available (@see {@link #getSchemaLanguage()}) it is used for validation of 
    * XML documents.
    *
    * @return SAXReader which can be used to parse documents of this type
    *
    * @throws ParserConfigurationException
    * @throws SAXException
    *
    * @see {@link ParserConfigurationSettings}
    * @see {@link ParserFactory}
    * @see {@link #createParser()}
    */
   @Nonnull
   XMLReader createReader() throws ParserConfigurationException, SAXException;

   /**
    * Create new XMLReader which can be used to parse documents of this type.<br>
    * If {@code validateXML == false} the reader is non-validation and the {@link CatalogResourceResolver}.
    * is used to resolve the external references.<br>
    *
    * @return XMLReader which can be used to parse documents of this type
    *
    * @throws ParserConfigurationException
    * @throws SAXException
    *
    * @see {@link #createReader()}
    * @see {@link ParserConfigurationSettings}
    * @see {@link ParserFactory}
    */
   @Nonnull
   XMLReader createReader(boolean validateXML) throws ParserConfigurationException, SAXException;

   /**
    * Create new {@link DocumentBuilder} which can be used to parse documents of this type.<br>
    * <br>
    * The builder is namespace-aware and is using a
    * {@link ParserConfigurationSettings#DEFAULT_EXTERNAL_SCHEMAS default} or
    * {@link DocumentType#getSchema() document type related external schema}
    * depending on {@link #getSchemaLanguage()}.<br>
    * <br>
    * @return DOMParser
    *
    * @throws ParserConfigurationException
    */
   @Nonnull
   DocumentBuilder createDocumentBuilder() throws ParserConfigurationException;

   /**
    * Create new {@link DocumentBuilder} which can be used to parse documents of this type.<br>
    * <br>
    * If {@code validateXML == false} the builder is non-validating and {@link CatalogResourceResolver} is used to resolve the external references.
    *
    * @param validateXML
    * @return DocumentBuilder
    */
   @Nonnull
   DocumentBuilder createDocumentBuilder(boolean validateXML) throws ParserConfigurationException;


   /**
    * Wraps document text given as a string, not as a path, in an InputSource. DocumentTypeImpl
    * also sets this type's public and system IDs on it, so the parser reads the document under
    * those IDs, e.g. as the base for relative references.
    */
   @Nonnull
   InputSource createSource(String document);

}
