/*
 * Lists the field names that BOFieldFinder skips when collecting business-object fields.
 * getFieldNames supplies its default ignore list, and the JACOCO_DATA name is skipped even when a
 * caller passes its own list. Each constant carries a field name and an i18n key, set by whichever
 * constructor it uses.
 */
package ch.ipi.esv.util.reflection.field;

import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * FieldEnum holding fieldnames of the business object, which must be ignored regarding handling of FieldEnums and
 * FieldNames
 */

public enum BOFieldsToIgnore
    implements
    FieldEnum
{

    /**
     * These four take both field name and key derived from the constant itself through FieldName.
     */
    LAST,
    BO_INFO,
    PROPERTY_CHANGE_SUPPORT,
    FORMATTED_FIELD_ENUM,
    /**
     * These pass an explicit field name; ENUM_TO_STRING_STYLE maps to TO_STRING_STYLE, not to its
     * own constant name.
     */
    VALIDATOR(FieldNames.VALIDATOR),
    ENUM_TO_STRING_STYLE(FieldNames.ENUM_TO_STRING_STYLE),
    VALUE_TRANSFORMER(FieldNames.VALUE_TRANSFORMER),
    JACOCO_DATA(FieldNames.JACOCO_DATA);

    private String fieldName;
    private String i18nKey;

    BOFieldsToIgnore()
    {
        this.fieldName = FieldName.toFieldName(this);
        this.i18nKey = FieldName.toI18NKey(this);
    }

    BOFieldsToIgnore(String fieldName)
    {
        this.fieldName = fieldName;
        this.i18nKey = FieldName.toI18NKey(this);
    }

    BOFieldsToIgnore(String fieldName, String i18nKey)
    {
        this.fieldName = fieldName;
        this.i18nKey = i18nKey;
    }

    BOFieldsToIgnore(FieldEnum field)
    {
        this.fieldName = field.getFieldName();
        this.i18nKey = field.getI18NKey();
    }

    @Override
    public String getFieldName()
    {
        return this.fieldName;
    }

    @Override
    public String getI18NKey()
    {
        return this.i18nKey;
    }

    /**
     * Get the array of all field names as Strings
     * 
     * @return the field names of all constants.
     */
    public static String[] getFieldNames()
    {
        // Returns names in declaration order, one per constant, so adding a constant extends the
        // default ignore list.
        BOFieldsToIgnore[] enumConstants = BOFieldsToIgnore.class.getEnumConstants();
        String[] fieldNames = new String[enumConstants.length];
        for (int i = 0; i < enumConstants.length; i++)
        {
            BOFieldsToIgnore enumConstant = enumConstants[i];
            fieldNames[i] = enumConstant.fieldName;
        }
        return fieldNames;
    }

    private static class FieldNames
    {

        private static final String VALIDATOR = "VALIDATOR";
        private static final String ENUM_TO_STRING_STYLE = "TO_STRING_STYLE";
        private static final String VALUE_TRANSFORMER = "VALUE_TRANSFORMER";
        private static final String JACOCO_DATA = "$jacocoData";

    }

}
