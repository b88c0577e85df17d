package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.logging.LogMessage;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

/**
 * Resolves imports of documents defined inside the catalog.xml.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NM_CONFUSING", justification="Getter names come from an external interface")
public class CatalogResourceResolver implements LSResourceResolver {

   /**
    * The class has no instance fields, so a single eagerly created instance is shared by all
    * callers.
    */
   private static final CatalogResourceResolver INSTANCE = new CatalogResourceResolver();

   private static final String CANNOT_DETERMINE_DOCUMENT_TYPE = "Can't determine document type";
   private static final Logger LOG = LoggerFactory.getLogger(CatalogResourceResolver.class);

   private CatalogResourceResolver() {
   }

   /**
    * Return singleton instance of {@link CatalogResourceResolver}
    * to be used where a {@link LSResourceResolver} is required.
    */
   public static CatalogResourceResolver getInstance() {
      return INSTANCE;
   }

   /**
    * {@inheritDoc}
    *
    * Return a new {@link LSInput} for the resource specified by {@code publicID}, or - if that does not exist - by {@code systemID}.
    *
    * @see org.w3c.dom.ls.LSResourceResolver#resolveResource(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public LSInput resolveResource(final String type, final String namespaceURI, final String publicID, final String systemID, final String baseURI) {
      //
      // Check for parent directory reference ("../") and log if any.
      //
      if ((systemID != null) && systemID.contains("../")) {
         // Only logged. Resolution continues as for any other ID.
         LogMessage.ID_14.warn(LOG, systemID);
      }

      // getFields returns public fields, inherited ones included, in no particular order. If
      // several constants match, which one is used is not defined.
      Field[] fields = DocumentTypes.class.getFields();

      for (Field field : fields) {
         if (isDocumentTypeConstant(field)) {
            try {
               DocumentType documentType = (DocumentType)field.get(null);

               if (documentTypeMatches(documentType, publicID, systemID)) {
                  // The lookup uses the document type's own IDs, not the requested ones, so a
                  // match on file name alone still reaches the catalog entry.
                  CatalogResolver catalogResolver = ParserFactory.getCatalogResolver();
                  InputSource resolvedEntity = catalogResolver.resolveEntity(documentType.getPublicID(), documentType.getSystemID());
                  // Overwrites the IDs set by the catalog resolver, so the parser sees the
                  // document type's public and system IDs.
                  resolvedEntity.setPublicId(documentType.getPublicID());
                  resolvedEntity.setSystemId(documentType.getSystemID());
                  return new CatalogInput(resolvedEntity);
               }
            } catch (IllegalArgumentException e) {
               // Reflection failures become unchecked exceptions because resolveResource declares
               // no checked exceptions.
               throw new RuntimeException(CANNOT_DETERMINE_DOCUMENT_TYPE, e);
            } catch (IllegalAccessException e) {
               throw new RuntimeException(CANNOT_DETERMINE_DOCUMENT_TYPE, e);
            }
         }
      }

      //
      // Returning null means use the system Id as normal
      //
      return null;
   }

   /**
    * Check whether the field is a static constant of
    * {@link ch.ipi.esv.util.xml.DocumentType document type}.
    *
    * @param field field to check
    * @return {@code true} if constant, {@code false} otherwise
    */
   private boolean isDocumentTypeConstant(final Field field) {
      // Only public static final fields of type DocumentType or a subtype count. Any other field
      // of DocumentTypes is ignored.
      return DocumentType.class.isAssignableFrom(field.getType())
         && Modifier.isPublic(field.getModifiers())
         && Modifier.isStatic(field.getModifiers())
         && Modifier.isFinal(field.getModifiers());
   }

   /**
    * Check whether the {@link ch.ipi.esv.util.xml.DocumentType document type} fits the resources to be resolved.<br>
    * <br>
    * The rules for the check are:
    * <ol>
    *    <li> compare {@linkplain DocumentType#getPublicID() public ID} with {@code publicID}
    *    <li> compare {@linkplain DocumentType#getSystemID() system ID} with {@code systemID}
    *    <li> compare file name of the {@linkplain DocumentType#getPhysicalSchemaLocation() physical schema location} with {@code systemID}
    * </ol>
    *
    * @param documentType  document type to check
    * @param publicID      public ID to check
    * @param systemID      system ID to check
    *
    * @return {@code true}, if it can be resolved, {@code false} otherwise
    */
   private boolean documentTypeMatches(final DocumentType documentType, final String publicID, final String systemID) {
      String dtPublicID = documentType.getPublicID();
      String dtSystemID = documentType.getSystemID();
      File dtPhysicalSchemaLocation = documentType.getPhysicalSchemaLocation();

      // Missing values become empty strings so that equals needs no null check. A null publicID or
      // systemID argument never matches, because equals(null) is false.
      String documentTypePublicID = (dtPublicID == null ? "" : dtPublicID);
      String documentTypeSystemID = (dtSystemID == null ? "" : dtSystemID);
      String documentTypeFilename = (dtPhysicalSchemaLocation == null ? "" : dtPhysicalSchemaLocation.getName());

      if (documentTypePublicID.equals(publicID)) {
         return true;
      }

      if (documentTypeSystemID.equals(systemID)) {
         return true;
      }

      // Only the bare file name is compared. A systemID "x.xsd" matches a schema location
      // "schemas/x.xsd" whatever its directory.
      return (documentTypeFilename.equals(systemID));
   }

   /**
    * Read-only LSInput over the resolved InputSource. Every setter throws, so the IDs and streams
    * taken from the catalog stay as resolved.
    */
   private static class CatalogInput implements LSInput {

      private static final String NO_SETTERS_ALLOWED = "No setters allowed";
      private final InputSource inputSource;

      public CatalogInput(final InputSource inputSource) {
         this.inputSource = inputSource;
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public String getBaseURI() {
         // Always null. Only the streams, the encoding and the IDs come from the wrapped
         // InputSource; string data is also null.
         return null;
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public InputStream getByteStream() {
         return inputSource.getByteStream();
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public boolean getCertifiedText() {
         return false;
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public Reader getCharacterStream() {
         return inputSource.getCharacterStream();
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public String getEncoding() {
         return inputSource.getEncoding();
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public String getPublicId() {
         return inputSource.getPublicId();
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public String getStringData() {
         return null;
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public String getSystemId() {
         return inputSource.getSystemId();
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setBaseURI(final String baseURI) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setByteStream(final InputStream byteStream) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setCertifiedText(final boolean certifiedText) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setCharacterStream(final Reader characterStream) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setEncoding(final String encoding) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setPublicId(final String publicId) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setStringData(final String stringData) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public void setSystemId(final String systemId) {
         throw new UnsupportedOperationException(NO_SETTERS_ALLOWED);
      }
   }

}
