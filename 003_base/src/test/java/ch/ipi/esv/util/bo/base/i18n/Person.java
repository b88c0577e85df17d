/*
 * A test business object that reports an i18n key for itself and one for each of its fields, and
 * hands out those fields as FieldEnum constants. Both kinds of key come from I18NHelper: the class
 * passes the prefix "person" with Person.class, and each constant passes "person." with itself.
 */
package ch.ipi.esv.util.bo.base.i18n;

import ch.ipi.esv.util.bo.base.BaseObject;
import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.type.FieldEnumSupplier;
import ch.ipi.esv.util.type.enums.FieldEnum;

/** A business object of the tests, found by {@link I18NKeys} in this package. */
public class Person extends BaseObject implements Internationalized, FieldEnumSupplier {

    private static final long serialVersionUID = 1L;

    public static final String ADDRESS_I18N = "person.bo.person.address";

    /**
     * The field constants that getFieldEnums returns, each pairing a property name with its own
     * i18n key.
     */
    public enum PersonFields implements FieldEnum {
        FIRST_NAME("firstName"), HOME_URL("homeURL");

        private final String fieldName;

        PersonFields(final String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public String getFieldName() {
            return this.fieldName;
        }

        @Override
        public String getI18NKey() {
            // The trailing dot in this prefix is the only difference from the class-level prefix.
            return I18NHelper.getI18NKey("person.", this);
        }
    }

    @Override
    public String getI18NKey() {
        return I18NHelper.getI18NKey("person", Person.class);
    }

    @Override
    public FieldEnum[] getFieldEnums() {
        return PersonFields.values();
    }
}
