package ch.ipi.esv.util.type.enums;

import javax.annotation.Nonnull;

/**
 * The common interface for field supporting formatted data.
 */
public interface FormattedFieldEnum extends FieldEnum {

	/**
	 * Returns an array of {@link TypedFieldEnum}s, which represent the components of this field.
	 * 
	 * @return the list of {@link TypedFieldEnum}s, which represent the field components.
	 */
	@Nonnull
	TypedFieldEnum[] getTargetFieldEnums();
}
