package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Extracts the value of some field using a getter method. Allows use of lambda expressions for
 * common case, all other cases with primitive values involve autoboxing.
 * 
 * Example: Function&lt;Object, Integer&gt; func = new IntegerGetterFunction&lt;Object&gt; ( "aFieldName")
 */
public class IntegerGetterFunction<O> extends FieldGetterFunction<O, Integer> {

    /**
     * This only fixes F to Integer. The cast is unchecked, so a non-Integer value fails where the
     * result is used.
     */
    public IntegerGetterFunction(FieldEnum fieldEnum) {

        super(fieldEnum);
    }

    public IntegerGetterFunction(String fieldName) {

        super(fieldName);
    }
}
