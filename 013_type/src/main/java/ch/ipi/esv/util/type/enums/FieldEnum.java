package ch.ipi.esv.util.type.enums;

import ch.ipi.esv.util.global.i18n.Internationalized;

import javax.annotation.Nonnull;

/**
 * The common interface for all field enums.
 * 
 */
public interface FieldEnum extends Internationalized {

    /**
     * Returns the related field name.
     * 
     * @return the field name.
     */
	@Nonnull
	String getFieldName();
}
