package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Extracts the value of some field using reflection. Allows use of lambda expressions for common
 * case.
 * 
 * Example: Function&lt;Object, String&gt; func = new FieldReaderFunction&lt;Object,String&gt;(
 * "aFieldName")
 */
public class FieldReaderFunction<O, F> extends BaseFieldFunction<O, F> {

    /**
     * Use the given FieldEnum (to get the field name + flags)
     */
    public FieldReaderFunction(FieldEnum fieldEnum) {

        super(fieldEnum);
    }

    public FieldReaderFunction(String fieldName) {

        super(fieldName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public F apply(O from) {

        // The assertion runs only with -ea; otherwise null reaches FieldGetter.
        assert from != null;
        // This reads the field itself rather than calling a getter. An enum-built instance never
        // uses fieldName.
        if (fieldEnum != null) {
            return (F) FieldGetter.getFieldEnum(from, fieldEnum);
        }
        else {
            return (F) FieldGetter.getFieldName(from, fieldName);
        }
    }
}
