/*
 * Declares one method through which implementors expose an array of FieldEnum values.
 */
package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.enums.FieldEnum;

public interface FieldEnumSupplier {
  public FieldEnum[] getFieldEnums();
}
