package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Extracts the value of some field using a getter method. Allows use of lambda expressions for
 * common case, all other cases with primitive values involve autoboxing.
 * 
 * Example: Function&lt;Object, String&gt; func = new StringGetterFunction&lt;Object&gt; ( "aFieldName")
 */
public class StringGetterFunction<O> extends FieldGetterFunction<O, String> {

    /**
     * This only fixes F to String. The cast is unchecked, so a non-String value fails where the
     * result is used.
     */
    public StringGetterFunction(FieldEnum fieldEnum) {

        super(fieldEnum);
    }

    public StringGetterFunction(String fieldName) {

        super(fieldName);
    }
}
