/*
 * Declares one accessor through which implementors return an array of FormattedFieldEnum values.
 */
package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.enums.FormattedFieldEnum;

public interface FormattedFieldEnumSupplier {
  public FormattedFieldEnum[] getFormattedFieldEnums();
}
