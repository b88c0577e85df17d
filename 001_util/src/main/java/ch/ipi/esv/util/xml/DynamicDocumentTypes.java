/*
 * Builds DocumentType instances at run time through a fluent builder, as an alternative to the
 * fixed constants in DocumentTypes. A builder is obtained from named or generic, which fix the
 * name and description; chained setters then fill the optional fields, and build hands everything
 * to the DocumentTypeImpl constructor that matches how the version was given.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.global.buildinfo.Version;
import ch.ipi.esv.util.type.builder.Builder;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates document types dynamically.
 */
public class DynamicDocumentTypes {

  private DynamicDocumentTypes() {
  }

  /**
   * Name and description are final and set only through the constructor; every other field can be
   * overwritten any number of times before build, and the last value set wins.
   */
  public static class DocumentTypeBuilder implements Builder<DocumentType> {

    @Nonnull
    private final String name;

    @Nonnull
    private final String description;

    /**
     * Defaults to an empty namespace, as the constants without a namespace pass; calling
     * namespace(null) replaces it with null.
     */
    @Nullable
    private String namespace = "";

    @Nullable
    private Version version;

    /**
     * Kept apart from version so build can pick the String or Version constructor; it is ignored
     * whenever a Version object is set.
     */
    @Nullable
    private String versionString;
    
    /**
     * Defaults to private scope, matching every constant in DocumentTypes; scope(null) clears it.
     */
    @Nullable
    private SchemaScope scope = SchemaScope.PRIVATE;

    @Nullable
    private String rootElementName;

    @Nullable
    private String publicID;

    @Nullable
    private String systemID;

    @Nullable
    private SchemaLanguage schemaLanguage;

    @Nullable
    private File schemaLocation;
    
    public DocumentTypeBuilder(String name, String description) {
      this.name = name;
      this.description = description;
    }

    /**
     * Each call creates a new DocumentTypeImpl from the current field values, so one builder can
     * produce several types.
     */
    @Override
    public DocumentType build() {
      // a Version object takes precedence over the plain version string
      if (version == null)
        return new DocumentTypeImpl(name, description, namespace, versionString, scope, rootElementName, publicID, systemID, schemaLanguage, schemaLocation);
      else
        return new DocumentTypeImpl(name, description, namespace, version, scope, rootElementName, publicID, systemID, schemaLanguage, schemaLocation);
    }

    @Nonnull
    public DocumentTypeBuilder namespace(@Nullable String namespace) {
      this.namespace = namespace;
      return this;
    }

    @Nonnull
    public DocumentTypeBuilder version(@Nullable Version version) {
      this.version = version;
      return this;
    }

    /**
     * Setting a version string does not clear a Version set earlier, so version(new
     * Version("1.0.0")) followed by version("2.0") still builds with 1.0.0.
     */
    @Nonnull
    public DocumentTypeBuilder version(@Nullable String version) {
      this.versionString = version;
      return this;
    }
    
    @Nonnull
    public DocumentTypeBuilder scope(@Nullable SchemaScope scope) {
      this.scope = scope;
      return this;
    }

    @Nonnull
    public DocumentTypeBuilder rootElementName(@Nullable String rootElementName) {
      this.rootElementName = rootElementName;
      return this;
    }

    @Nonnull
    public DocumentTypeBuilder publicID(@Nullable String publicID) {
      this.publicID = publicID;
      return this;
    }

    @Nonnull
    public DocumentTypeBuilder systemID(@Nullable String systemID) {
      this.systemID = systemID;
      return this;
    }

    @Nonnull
    public DocumentTypeBuilder schema(@Nullable SchemaLanguage schemaLanguage, @Nullable File schemaLocation) {
      this.schemaLanguage = schemaLanguage;
      this.schemaLocation = schemaLocation;
      return this;
    }

  } // DocumentTypeBuilder

  /**
   * @return DocumentTypeBuilder for {@link ch.ipi.esv.util.xml.DocumentTypes#GENERIC}
   */
  @Nonnull
  public static DocumentTypeBuilder generic() {
    // Only name and description are copied from GENERIC; the remaining fields start at the builder
    // defaults.
    return named(DocumentTypes.GENERIC.getName(), DocumentTypes.GENERIC.getDescription());
  }

  @Nonnull
  public static DocumentTypeBuilder named(String name, String description) {
    return new DocumentTypeBuilder(name, description);
  }

}
