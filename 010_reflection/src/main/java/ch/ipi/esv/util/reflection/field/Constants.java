package ch.ipi.esv.util.reflection.field;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

/**
 * Provide some utility methods for handling constant fields.
 */
public class Constants
{

    private Constants()
    {
        // private constructor
    }

    /**
     * Get the constants of the given class as fields.
     * 
     * @param clazz
     *            the class.
     * @return the constant fields.
     */
    public static Set<Field> getConstants(Class<?> clazz)
    {
        Set<Field> constants = Sets.newHashSet();
        // getFields returns only public fields, including those inherited from superclasses and
        // interfaces, so inherited constants are included.
        Field[] fields = clazz.getFields();
        for (Field field : fields)
        {
            int fieldModifiers = field.getModifiers();
            if (Modifier.isPublic(fieldModifiers) && Modifier.isStatic(fieldModifiers)
                    && Modifier.isFinal(fieldModifiers))
            {
                // Any public static final field counts, including enum constants and non-primitive
                // values, not only compile-time constants.
                constants.add(field);
            }
        }
        return constants;
    }

    /**
     * Get the constants of the given class with its values as fields.
     * 
     * @param clazz
     *            the class.
     * @return the constants with its values as fields.
     */
    public static Map<Field, Object> getConstantsWithValues(Class<?> clazz)
    {
        // Keyed by Field in a HashMap, so iteration order is unspecified.
        Map<Field, Object> constantsWithValues = Maps.newHashMap();
        Set<Field> constants = getConstants(clazz);
        for (Field constant : constants)
        {
            try
            {
                // get(null) reads a static field and triggers class initialization if needed. It
                // can still fail when the declaring class is not accessible.
                constantsWithValues.put(constant, constant.get(null));
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                // Checked exceptions are wrapped in a RuntimeException, while
                // IllegalArgumentException is rethrown as is.
                throw Throwables.propagate(e);
            }
        }
        return constantsWithValues;
    }

    /**
     * Get the constants of the given class with its values as fields typed by the given type class.
     * 
     * @param clazz
     *            the class.
     * @param type
     *            the value type.
     * @return the constants with its givenly typed values as fields.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<Field, T> getConstantsWithTypedValues(Class<?> clazz, Class<T> type)
    {
        Map<Field, Object> constants = getConstantsWithValues(clazz);

        Map<Field, T> typedConstants = Maps.newHashMap();

        for(Map.Entry<Field, Object> entry: constants.entrySet()) {
            Field field = entry.getKey();
            Object value = entry.getValue();

            // isInstance is false for null, so null constants are dropped. Primitive values come
            // back boxed, so pass Integer.class; int.class matches nothing.
            if (type.isInstance(value))
            {
                typedConstants.put(field, (T) value);
            }
        }
        return typedConstants;
    }

    /**
     * Get the constants values of the given class.
     * 
     * @param clazz
     *            the class.
     * @return the constants values.
     */
    public static Set<? extends Object> getConstantsValues(Class<?> clazz)
    {
        // Equal values collapse: two constants both holding 1 give one element.
        return Sets.newHashSet(getConstantsWithValues(clazz).values());
    }

    /**
     * Get the constants values of the given class typed by the given type class.
     * 
     * @param clazz
     *            the class.
     * @param type
     *            the value type.
     * @return the givenly typed constants values.
     */
    public static <T> Set<T> getConstantsTypedValues(Class<?> clazz, Class<T> type)
    {
        return Sets.newHashSet(getConstantsWithTypedValues(clazz, type).values());
    }
}
