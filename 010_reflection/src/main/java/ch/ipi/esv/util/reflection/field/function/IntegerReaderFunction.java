package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Extracts the value of some field using reflection. Allows use of lambda expressions for common
 * case, all other cases with primitive values involve autoboxing.
 * 
 * Example: Function&lt;Object, Integer&gt; func = new IntegerReaderFunction&lt;Object&gt; ("aFieldName")
 */
public class IntegerReaderFunction<O> extends FieldReaderFunction<O, Integer> {

    /**
     * This only fixes F to Integer. The cast is unchecked, so a non-Integer value fails where the
     * result is used.
     */
    public IntegerReaderFunction(FieldEnum fieldEnum) {

        super(fieldEnum);
    }

    public IntegerReaderFunction(String fieldName) {

        super(fieldName);
    }
}
