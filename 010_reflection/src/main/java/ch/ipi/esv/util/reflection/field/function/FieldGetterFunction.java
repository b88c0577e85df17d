package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Extracts the value of some field using a getter method. Allows use of lambda expressions for
 * common case.
 * 
 * Example: Function&lt;Object, String&gt; func = new FieldGetterFunction&lt;Object,String&gt;(
 * "aFieldName")
 */
public class FieldGetterFunction<O, F> extends BaseFieldFunction<O, F> {

    /**
     * Use the given FieldEnum (to get the field name + flags)
     */
    public FieldGetterFunction(FieldEnum fieldEnum) {

        super(fieldEnum);
    }

    public FieldGetterFunction(String fieldName) {

        super(fieldName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public F apply(O from) {

        // The assertion runs only with -ea; otherwise null is passed on to FieldGetter.
        assert from != null;
        // The enum path wins. The name path is used only when the function was built from a
        // String.
        if (fieldEnum != null) {
            return (F) FieldGetter.getFieldEnumWithGetter(from, fieldEnum);
        }
        else {
            // forceFlag is always true ...
            return (F) FieldGetter.getFieldWithGetter(from, fieldName, true);
        }
    }
}
