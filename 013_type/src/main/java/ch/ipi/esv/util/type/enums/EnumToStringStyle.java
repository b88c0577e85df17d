/*
 * Makes the commons-lang to-string style print value-based and field enums as the enum followed by
 * its value or field name in brackets, leaving other values to the inherited rendering.
 */
package ch.ipi.esv.util.type.enums;

import org.apache.commons.lang3.builder.StandardToStringStyle;

/**
 * Implementation of StandardToStringStyle which recognizes reporting enums correcly.
 */
public class EnumToStringStyle extends StandardToStringStyle {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1348267458L;
	
	/** The left bracket. */
	private static final String LEFT_BRACKET = " (";
	
	/** The right bracket. */
	private static final String RIGHT_BRACKET = ")";
	
	@Override
	protected void appendDetail(final StringBuffer buffer, final String fieldName, final Object value) {
	    // Checked before FieldEnum, so an object implementing both shows its value; for example,
	    // InformationValueType.STRING renders as "STRING (class java.lang.String)".
	    if (value instanceof ValueBasedEnum) {
			final ValueBasedEnum<?> valueBasedEnum = (ValueBasedEnum<?>)value;
			buffer.append(valueBasedEnum.toString());
			buffer.append(LEFT_BRACKET);
			// String.valueOf writes a null value as "null" instead of throwing.
			buffer.append(String.valueOf(valueBasedEnum.getValue()));
			buffer.append(RIGHT_BRACKET);
		} else if (value instanceof FieldEnum) {
			final FieldEnum fieldEnum = (FieldEnum)value;
			buffer.append(fieldEnum.toString());
			buffer.append(LEFT_BRACKET);
			buffer.append(fieldEnum.getFieldName());
			buffer.append(RIGHT_BRACKET);
		} else {
			super.appendDetail(buffer, fieldName, value);
		}
	}
}
