package ch.ipi.esv.util.type.enums;

import javax.annotation.Nonnull;

/**
 * The common interface for multi typed fields.
 *
 */
public interface CombinedFieldEnum extends FieldEnum {

    /**
     * Returns the array of {@link TypedFieldEnum}s, which belong to the combined field.
     * 
     * @return the array of {@link TypedFieldEnum}s, which belong together.
     */
    @Nonnull
    TypedFieldEnum[] getTargetFieldEnums();
}
