/*
 * Pairs each scope with its lowercase name, so PUBLIC maps to "public", and maps such strings back
 * to scopes.
 */
package ch.ipi.esv.util.xml;

import ch.ipi.esv.util.type.enums.CharSequenceEnum;

import java.util.Locale;

import javax.annotation.Nonnull;

public enum SchemaScope implements CharSequenceEnum<String> {
  PRIVATE,
  PUBLIC;

  private String scope;

  private SchemaScope() {
    // Locale.ENGLISH keeps the lowercasing independent of the default locale.
    this.scope = this.toString().toLowerCase(Locale.ENGLISH);
  }

  @Override
  @Nonnull
  public String getValue() {
    return scope;
  }

  /**
   * Matching is case-sensitive: "Public" or null yields null.
   */
  @Override
  public SchemaScope valueToEnum(final String value) {
    if (value == null) {
      return null;
    }
    for (final SchemaScope scope : values()) {
      if (scope.getValue().equals(value)) {
        return scope;
      }
    }
    return null;
  }
}
