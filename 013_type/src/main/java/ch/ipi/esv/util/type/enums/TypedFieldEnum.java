package ch.ipi.esv.util.type.enums;

import java.lang.reflect.Type;

/**
 * Extends the {@link FieldEnum} interface with type information about the values.
 */
public interface TypedFieldEnum extends FieldEnum {
    /**
     * Returned as a reflection Type, so parameterized value types can be described.
     */
    Type getType();
}
