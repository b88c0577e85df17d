/*
 * Holds one document type's identifiers and schema settings in final fields, and locates and loads
 * its schema. Schema content is looked up first through the shared catalog resolver from
 * ParserFactory, by public and system ID. If the catalog has no entry, the local schema file is
 * used, but only when it exists. getContent and getContentReader both build on
 * getContentInputStream, and getSchema follows the same catalog-then-file order. Creating parsers,
 * readers and document builders is passed to ParserFactory with this type's schema language.
 * Equality and hashing cover only identifying fields.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.global.buildinfo.Version;
import ch.ipi.esv.util.io.EncodingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class DocumentTypeImpl implements DocumentType, Serializable {

   /**
    * Multiplier used by hashCode to fold each field into the running value.
    */
   private static final int HASH_PRIME = 37;

   private static final long serialVersionUID = 1765420920L;

   @Nonnull
   private final String name;

   @Nonnull
   private final String description;

   /**
    * Declared nullable, but the constructor stores NO_NAMESPACE in place of null or blank input,
    * so equals and hashCode dereference it directly.
    */
   @Nullable
   private final String namespace;

   @Nullable
   private final Version version;

   /**
    * Derived from version when one is given; otherwise stored as passed, possibly null.
    */
   @Nullable
   private final String versionString;

   @Nullable
   private final SchemaScope scope;

   @Nullable
   private final String rootElementName;

   @Nullable
   private final String publicID;

   @Nullable
   private final String systemID;

   @Nullable
   private final SchemaLanguage schemaLanguage;

   /**
    * Local schema file, used only when the catalog cannot resolve the public and system IDs.
    */
   @Nullable
   private final File schemaLocation;

   /**
    * Create new instance for the usual, static use of document type.
    *
    * @param name
    * @param description
    * @param namespace
    * @param version
    * @param scope
    * @param rootElementName
    * @param publicID
    * @param systemID
    * @param schemaLanguage
    * @param schemaLocation
    */
   public DocumentTypeImpl(
         final String name,
         final String description,
         @Nullable final String namespace,
         final @Nullable Version version,
         final @Nullable SchemaScope scope,
         final @Nullable String rootElementName,
         final @Nullable String publicID,
         final @Nullable String systemID,
         final @Nullable SchemaLanguage schemaLanguage,
         final @Nullable File schemaLocation) {
      // Passing null as the version string lets the main constructor derive it from version.
      this(name, description, namespace, version, null, scope, rootElementName, publicID, systemID, schemaLanguage, schemaLocation);
   }

   /**
    * Create new instance for the usual, static use of document type with
    * a version string instead of a {@link Version}.
    *
    * @param name
    * @param description
    * @param namespace
    * @param versionString
    * @param scope
    * @param rootElementName
    * @param publicID
    * @param systemID
    * @param schemaLanguage
    * @param schemaLocation
    */
   public DocumentTypeImpl(
         final String name,
         final String description,
         @Nullable final String namespace,
         final @Nullable String versionString,
         final @Nullable SchemaScope scope,
         final @Nullable String rootElementName,
         final @Nullable String publicID,
         final @Nullable String systemID,
         final @Nullable SchemaLanguage schemaLanguage,
         final @Nullable File schemaLocation) {
      // With no Version object, the given version string is stored unchanged.
      this(name, description, namespace, null, versionString, scope, rootElementName, publicID, systemID, schemaLanguage, schemaLocation);
   }

   /**
    * All fields are set here. Each public constructor passes null for one of version and
    * versionString.
    */
   private DocumentTypeImpl(
         final String name,
         final String description,
         @Nullable final String namespace,
         final @Nullable Version version,
         final @Nullable String versionString,
         final @Nullable SchemaScope scope,
         final @Nullable String rootElementName,
         final @Nullable String publicID,
         final @Nullable String systemID,
         final @Nullable SchemaLanguage schemaLanguage,
         final @Nullable File schemaLocation) {
      this.name = name;
      this.description = description;
      // Only a null or whitespace-only value is replaced; a value such as " ns " is stored
      // untrimmed.
      if (namespace == null || namespace.trim().length()==0) {
         this.namespace = NO_NAMESPACE;
      } else {
         this.namespace = namespace;
      }
      this.version =version;
      // A given Version wins, and its toString becomes the stored version string.
      if(version!=null) {
         this.versionString = version.toString();
      } else {
         this.versionString = versionString;
      }
      this.scope = scope;
      this.rootElementName = rootElementName;
      this.publicID = publicID;
      this.systemID = systemID;
      this.schemaLanguage = schemaLanguage;
      this.schemaLocation = schemaLocation;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public String getNamespace() {
      return namespace;
   }

   @Override
   public Version getVersion() {
      return version;
   }

   @Override
   public String getVersionString() {
      return versionString;
   }

   @Override
   public SchemaScope getScope() {
      return scope;
   }

   @Override
   public String getPublicID() {
      return publicID;
   }

   @Override
   public String getSystemID() {
      return systemID;
   }

   @Override
   public String getRootElementName() {
      return rootElementName;
   }

   @Override
   public SchemaLanguage getSchemaLanguage() {
      return schemaLanguage;
   }

   @Override
   public File getPhysicalSchemaLocation() {
      return schemaLocation;
   }

   @Override
   public Schema getSchema() {
      // A schema is built only for XML Schema types that have a system ID. Any other language, or
      // a null language or system ID, gives null.
      if ( (schemaLanguage == null) || !schemaLanguage.equals(SchemaLanguage.XML_SCHEMA) ||(systemID == null)) {
         return null;
      } else {
         try {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(schemaLanguage.getValue());

            // resolveEntity maps the public and system IDs to a catalog entry and returns null
            // when none matches.
            CatalogResolver catalogResolver = ParserFactory.getCatalogResolver();
            InputSource schemaSource = catalogResolver.resolveEntity(publicID, systemID);

            if (schemaSource != null) {
               // Imports and includes inside the schema are resolved through the catalog as well,
               // via this resource resolver.
               schemaFactory.setResourceResolver(CatalogResourceResolver.getInstance());
               // The StreamSource gets no system ID, so references inside the schema rely on the
               // resource resolver set just above.
               StreamSource stream = new StreamSource(schemaSource.getByteStream());
               return schemaFactory.newSchema(stream);
            } else {
               // Without a catalog entry the local file is the fallback; an unset or missing file
               // gives null rather than an error.
               if ((schemaLocation == null) || !schemaLocation.exists()) {
                  return null;
               } else {
                  // No resource resolver is set on this path, so the factory resolves the schema's
                  // references relative to the file.
                  return schemaFactory.newSchema(schemaLocation);
               }
            }
         } catch (SAXException e) {
            // Schema compile errors become unchecked, and the message names this document type.
            throw new RuntimeException("Can't determine schema for '" + name + "'", e);
         }
      }
   }

   @Override
   public InputStream getContentInputStream() {
      // This follows the same catalog-then-file order as getSchema but skips the schema-language
      // check. Any type with a catalog entry or an existing file therefore yields a stream, which
      // the caller must close.
      CatalogResolver catalogResolver = ParserFactory.getCatalogResolver();
      InputSource resolvedEntity = catalogResolver.resolveEntity(publicID, systemID);

      if (resolvedEntity != null) {
         return resolvedEntity.getByteStream();
      } else {
         if( (schemaLocation != null) && schemaLocation.exists()) {
            try {
               return new FileInputStream(schemaLocation);
            } catch (FileNotFoundException e) {
               // exists() was checked just before, so this covers the file vanishing or being
               // unopenable in between.
               throw new RuntimeException(e);
            }
         } else {
            return null;
         }
      }
   }

   @Override
   public String getContent() {
      // Try-with-resources closes the stream; a null resource is allowed and is simply skipped on
      // close.
      try (final InputStream in = getContentInputStream()) {
         if (in != null) {
            // IOUtils.toString without a charset decodes with the platform default encoding,
            // whereas getContentReader decodes as UTF-8.
            return IOUtils.toString(in);
         } else {
            return null;
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public Reader getContentReader() {
      InputStream in = getContentInputStream();
      // A null stream, meaning no schema content was found, gives a null reader.
      return in == null ? null : EncodingUtil.getUTF8Reader(in);
   }

   /**
    * Check if the given instance is equal to this instance. The equality check is only done for name, namespace, rootElementName, publicID, systemID, schemaLanguage and schemaLocation.
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object other) {
      // instanceof rejects null and any other DocumentType implementation. name and namespace are
      // compared without null checks because both are non-null after construction.
      if (other instanceof DocumentTypeImpl) {
         DocumentTypeImpl otherType = (DocumentTypeImpl)other;
         boolean sameName = name.equals(otherType.name);
         boolean sameNamespace = namespace.equals(otherType.namespace);
         boolean sameRootElementName = rootElementName==null ? otherType.rootElementName == null:rootElementName.equals(otherType.rootElementName);
         boolean samePublicID = publicID==null ? otherType.publicID == null:publicID.equals(otherType.publicID);
         boolean sameSystemID = systemID==null ? otherType.systemID == null:systemID.equals(otherType.systemID);
         boolean sameSchemaLanguage = schemaLanguage==null ? otherType.schemaLanguage == null:schemaLanguage.equals(otherType.schemaLanguage);
         boolean sameSchemaLocation = schemaLocation==null ? otherType.schemaLocation == null:schemaLocation.equals(otherType.schemaLocation);
         // The non-short-circuit & evaluates every comparison but gives the same result as &&.
         // Description, version, versionString and scope are ignored, so types differing only
         // there are equal.
         return sameName & sameNamespace & sameRootElementName & samePublicID & sameSystemID & sameSchemaLanguage & sameSchemaLocation;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // A long accumulator is used; with seven fields each below 2^31 and factors up to 37^6, the
      // sum stays below Long.MAX_VALUE.
      long result = name.hashCode();
      result = HASH_PRIME*result + namespace.hashCode();
      result = HASH_PRIME*result + (rootElementName==null?0:rootElementName.hashCode());
      result = HASH_PRIME*result + (publicID==null?0:publicID.hashCode());
      result = HASH_PRIME*result + (systemID==null?0:systemID.hashCode());
      result = HASH_PRIME*result + (schemaLanguage==null?0:schemaLanguage.hashCode());
      result = HASH_PRIME*result + (schemaLocation==null?0:schemaLocation.hashCode());
      // The remainder brings the value back into int range, keeping the sign of result. Example:
      // name hash 1 with every other term 0 gives 37^6 = 2565726409, which becomes 2565726409 −
      // 2147483647 = 418242762.
      return (int)(result%Integer.MAX_VALUE);
   }

   /**
    * {@inheritDoc}
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Reflection lists every field, including those that equals ignores.
      return ReflectionToStringBuilder.toString(this);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createReader()
    */
   @Override
   public XMLReader createReader() throws ParserConfigurationException, SAXException {
      // The no-argument variant always requests validation.
      return createReader(true);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createReader(boolean)
    */
   @Override
   public XMLReader createReader(final boolean validateXML) throws ParserConfigurationException, SAXException {
      // Only the schema language and the flag reach ParserFactory; the IDs and schema location are
      // not passed.
      return ParserFactory.createReader(schemaLanguage, validateXML);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createParser()
    */
   @Override
   public SAXParser createParser() throws ParserConfigurationException, SAXException {
      // The no-argument variant always requests a validating parser.
      return createParser(true);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createParser(boolean)
    */
   @Override
   public SAXParser createParser(final boolean validateXML) throws ParserConfigurationException, SAXException {
      return ParserFactory.createParser(schemaLanguage, validateXML);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createDocumentBuilder()
    */
   @Override
   public DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
      // The no-argument variant always requests a validating builder.
      return createDocumentBuilder(true);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createDocumentBuilder(boolean)
    */
   @Override
   public DocumentBuilder createDocumentBuilder(final boolean validateXML) throws ParserConfigurationException {
      return ParserFactory.createDocumentBuilder(schemaLanguage, validateXML);
   }

   /**
    * {@inheritDoc}
    *
    * @see ch.ipi.esv.util.xml.DocumentType#createSource(java.lang.String)
    */
   @Override
   public InputSource createSource(final String document) {
      // The document is supplied as characters, so SAX uses this character stream rather than any
      // encoding declared in the text.
      InputSource result = new InputSource();
      result.setCharacterStream(new StringReader(document));
      result.setPublicId(publicID);
      // The IDs are attached so the parser can resolve relative references against the system ID
      // and report locations with it.
      result.setSystemId(systemID);
      return result;
   }

}
