package ch.ipi.esv.util.reflection.clazz;

import ch.ipi.esv.util.reflection.field.FieldName;

import com.google.common.base.CaseFormat;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Some utility methods regarding the class name.
 */
public class ClassName
{

    private ClassName()
    {
        // private constructor
    }

    /**
     * Returns the class name of the given name of a constant representing a field name. Example: MAX_VALUE is mapped to
     * MaxValue; MAX_VALUE_FOR_RATE is mapped to MaxValueForRate;
     * 
     * @param fieldConstant
     *            The name of a constant representing a field name.
     * @return The corresponding class name.
     * @throws IllegalArgumentException
     *             The fieldConstant is null, empty, not uppercase.
     */
    public static String toClassName(String fieldConstant)
        throws IllegalArgumentException
    {
        // The cast passes a null array rather than an array holding one null, so no acronyms are
        // applied.
        return toClassName(fieldConstant, (String[]) null);
    }

    /**
     * Returns the class name of the given name of a constant representing a field name. Example: MAX_VALUE is mapped to
     * MaxValue; MAX_VALUE_FOR_RATE is mapped to MaxValueForRate;
     * 
     * @param fieldConstant
     *            The name of a constant representing a field name.
     * @return The corresponding class name.
     * @throws IllegalArgumentException
     *             The fieldConstant is null, empty, not uppercase.
     */

    public static String toClassNameWithAcronyms(String fieldConstant)
        throws IllegalArgumentException
    {
        // Same as toClassName, except that words listed by FieldName.getAcronymsArray() are handed
        // to the split as acronyms.
        return toClassName(fieldConstant, FieldName.getAcronymsArray());
    }

    /**
     * Returns the class name of the given name of a constant representing a field name. Example: MAX_VALUE is mapped to
     * MaxValue; MAX_VALUE_FOR_RATE is mapped to MaxValueForRate;
     * 
     * @param fieldConstant
     *            The name of a constant representing a field name.
     * @param acronyms
     *            Optional list of acronyms that will not be treated as words to separate.
     * @return The corresponding class name.
     * @throws IllegalArgumentException
     *             The fieldConstant is null, empty, not uppercase.
     */
    public static String toClassName(String fieldConstant, String... acronyms)
        throws IllegalArgumentException
    {
        // The check runs before splitting, so the split only ever sees input that passed it.
        FieldName.checkConstant(fieldConstant);
        List<String> fieldWords = FieldName.splitFieldName(fieldConstant, acronyms);
        StringBuilder className = new StringBuilder();
        for (String fieldWord : fieldWords)
        {
            // capitalize changes only the first character, so the rest of each word keeps the case
            // the split returned.
            className.append(StringUtils.capitalize(fieldWord));
        }
        return className.toString();
    }

    @Nonnull
    public static String toLowerCamel(Class<?> type)
    {
        // Uses the simple name, so a nested class gives no outer prefix; for example MaxValue
        // becomes maxValue. An anonymous class has an empty simple name and gives an empty result.
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, type.getSimpleName());
    }
}
