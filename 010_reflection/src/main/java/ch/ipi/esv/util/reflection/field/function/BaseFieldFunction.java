package ch.ipi.esv.util.reflection.field.function;

import ch.ipi.esv.util.type.enums.FieldEnum;

import com.google.common.base.Function;

/**
 * Base class for both enum base and name base functions / converters.
 */
abstract class BaseFieldFunction<O, F> implements Function<O, F> {

    /**
     * Each constructor sets exactly one of these two fields; subclasses test fieldEnum first.
     */
    protected FieldEnum fieldEnum;
    protected String fieldName;

    public BaseFieldFunction(FieldEnum fieldEnum) {

        this.fieldEnum = fieldEnum;
    }

    public BaseFieldFunction(String fieldName) {

        this.fieldName = fieldName;
    }

}
