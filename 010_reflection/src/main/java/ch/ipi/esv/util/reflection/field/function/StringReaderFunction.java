package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Extracts the value of some field using reflection. Allows use of lambda expressions for common
 * case, all other cases with primitive values involve autoboxing.
 * 
 * Example: Function&lt;Object, String&gt; func = new StringReaderFunction&lt;Object&gt; ("aFieldName")
 */
public class StringReaderFunction<O> extends FieldReaderFunction<O, String> {

    /**
     * This only fixes F to String. The cast is unchecked, so a non-String value fails where the
     * result is used.
     */
    public StringReaderFunction(FieldEnum fieldEnum) {

        super(fieldEnum);
    }

    public StringReaderFunction(String fieldName) {

        super(fieldName);
    }
}
