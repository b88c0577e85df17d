package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.type.enums.CharSequenceEnum;

import java.io.File;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a controlled data type for exhausting all possibilities of schema languages.
 */
public enum SchemaLanguage implements CharSequenceEnum<String> {
  /**
   * The constructor order is value, short ID, StAX value. Only RELAX_NG has a StAX value that
   * differs from getValue(): version 0.9 against 1.0.
   */
  DTD("http://www.w3.org/XML/1998/namespace", "dtd", "http://www.w3.org/XML/1998/namespace"),
  XML_SCHEMA("http://www.w3.org/2001/XMLSchema", "xsd", "http://www.w3.org/2001/XMLSchema"),
  RELAX_NG("http://relaxng.org/ns/structure/1.0", "rng", "http://relaxng.org/ns/structure/0.9");

  /** The recommended file suffix for RELAX NG compact syntax. */
  public static final String RNC_FILE_SUFFIX = "rnc";

  private String schemaLanguage;
  private String staxSchemaLanguage;
  private String shortID;

  private SchemaLanguage(final String schemaLanguage, final String shortID, final String staxSchemaLanguage) {
    this.schemaLanguage = schemaLanguage;
    this.shortID = shortID;
    this.staxSchemaLanguage = staxSchemaLanguage;
  }

  @Override
  @Nonnull
  public String getValue() {
    return schemaLanguage;
  }

  @Nonnull
  public String getStAXValue() {
    return staxSchemaLanguage;
  }

  @Nonnull
  public String getShortID() {
    return shortID;
  }

  @Nonnull
  public String getUppercaseShortID() {
    return getShortID().toUpperCase(Locale.ENGLISH);
  }

  /**
   * This matches getValue() exactly. Null or unknown input returns null. It is an instance method,
   * so any constant can be used to call it.
   */
  @Override
  public SchemaLanguage valueToEnum(final String value) {
    if (value == null) {
      return null;
    }
    for (final SchemaLanguage language : values()) {
      if (language.getValue().equals(value)) {
        return language;
      }
    }
    return null;
  }

  /**
   * Resolve the schema language by the file suffix.
   *
   * @param file
   *          A schema file to identify its language.
   * @return The schema language
   * @throws IllegalArgumentException
   *           If the schema language is not supported
   */
  @CheckForNull
  public SchemaLanguage fileToEnum(@Nullable final File file) {
    if (file == null) {
      return null;
    }
    final String filename = file.getName();

    // The suffix checks are case-sensitive plain endsWith without a dot. "a.xsd" gives XML_SCHEMA,
    // while "A.XSD" throws IllegalArgumentException.
    if (filename.endsWith(DTD.getShortID())) {
      return DTD;
    } else if (filename.endsWith(XML_SCHEMA.getShortID())) {
      return XML_SCHEMA;
    } else if (filename.endsWith(RELAX_NG.getShortID()) || filename.endsWith(RNC_FILE_SUFFIX)) {
      return RELAX_NG;
    } else {
      throw new IllegalArgumentException("Unknown file type '" + file + "'");
    }
  }
}
