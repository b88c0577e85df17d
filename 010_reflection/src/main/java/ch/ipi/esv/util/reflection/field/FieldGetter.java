package ch.ipi.esv.util.reflection.field;

import ch.ipi.esv.util.reflection.Types;
import ch.ipi.esv.util.type.Formatted;
import ch.ipi.esv.util.type.enums.FieldEnum;
import ch.ipi.esv.util.type.enums.TypedFieldEnum;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Methods to access fields and their getters.
 */
public class FieldGetter {

    private static final String WRONG_INVOCATION = "Wrong invocation";
    private static final String NO_OBJECT_SPECIFIED = "No object specified";
    private static final String NO_FIELD_SPECIFIED = "No field specified";
    private static final String NO_CLASS_SPECIFIED = "No class specified";
    private static final String ILLEGAL_ACCESS = "Illegal access";
    private static final String FIELD_OBJECT_MISMATCH = "Field/object mismatch";

    /**
     * Prevent the instantiation
     */
    private FieldGetter() { }

    /**
     * Gets the actual values of the fields with the given names.
     *
     * @param object               Object to get fields from
     * @param fields               Fields whose value should be retrieved
     * @return Map with the names of the field as key and their values
     */
    @CheckForNull
    public static Map<String, Object> getFieldNames(@Nullable Object object, Collection<String> fields) {
        if(object == null) {
            return null;
        }
        return getFieldNamesFromNonNullObject(object, fields);
    }

    @Nonnull
    private static Map<String, Object> getFieldNamesFromNonNullObject(Object object, //NOSONAR false positive, checked on entry to public API
            Collection<String> fields) {
        // A null or empty name collection is rejected here. A null object is only allowed on the
        // public entry, which returns null for it.
        checkField(fields);

        final Map<String, Object> fieldValues = Maps.newHashMapWithExpectedSize(fields.size());
        final Class<?> thisClass = object.getClass();
        // Superclasses come first, nearest to farthest, and the object's own class is added last.
        // A name declared both in a superclass and in the subclass therefore ends with the
        // subclass's value, because later puts overwrite earlier ones.
        final List<Class<?>> classesToCheck = ClassUtils.getAllSuperclasses(thisClass);
        classesToCheck.add(thisClass);

        for(Class<?> classToCheck : classesToCheck) {
            for(Field field : classToCheck.getDeclaredFields()) {
                String fieldName = field.getName();
                try {
                    if(fields.contains(fieldName)) {
                        // Fields are read directly, not through getters, so private fields of
                        // every class in the hierarchy are reachable.
                        final Field accessibleField = FieldAccessor.setAccessible(field);
                        fieldValues.put(fieldName, accessibleField.get(object));
                    }
                } catch (IllegalArgumentException e) {
                    throw toRuntimeException(fieldName, object, FIELD_OBJECT_MISMATCH, e);
                } catch (IllegalAccessException e) {
                    throw toRuntimeException(fieldName, object, ILLEGAL_ACCESS, e);
                }
            }
        }
        return fieldValues;
    }

    /**
     * Gets the actual value of a field.
     *
     * @param object               Object to get field from
     * @param field                Field name whose value should be retrieved
     * @return Value of the field
     */
    @CheckForNull
    public static Object getFieldName(Object object, String field) {
        checkObjectAndField(object, field);

        final Map<String, Object> fieldValues = getFieldNamesFromNonNullObject(object, ImmutableList.of(field));
        // An empty map means no declared field in the hierarchy has that name. Shadowed duplicates
        // collapse into one entry, so they still give size 1. A returned null means the field
        // exists and holds null.
        if(fieldValues.size() != 1) {
            throw new IllegalStateException("Expected exactly one value for field " + field + ", got " + fieldValues);
        }
        return fieldValues.values().iterator().next();
    }

    /**
     * Gets the actual values of the fields with the given names.
     *
     * @param object               Object to get fields from
     * @param fields               Fields whose value should be retrieved
     * @return Map with the names of the field as key and their values
     */
    @Nonnull
    public static Map<String, Object> getFieldEnums(Object object, Collection<FieldEnum> fields) {
        checkObjectAndField(object, fields);

        final List<String> newFields = Lists.newLinkedList();
        for (FieldEnum field : fields) {
            newFields.add(field.getFieldName());
        }
        return getFieldNamesFromNonNullObject(object, newFields);
    }

    /**
     * Gets the actual value of a field.
     *
     * @param object               Object to get field from
     * @param field                Field whose value should be retrieved
     * @return Value of the field
     */
    @CheckForNull
    public static Object getFieldEnum(Object object, FieldEnum field) {
        checkObjectAndField(object, field);

        return getFieldName(object, field.getFieldName());
    }

    /**
     * Gets the formatted actual value of a field.
     *
     * @param object               Object to get field from
     * @param field                Field whose value should be retrieved
     * @return formatted string version of the field value
     */
    @Nonnull
    public static String getFieldEnumFormatted(Object object, FieldEnum field) {
        checkObjectAndField(object, field);

        // Looks for a getter named get<Field>Formatted, is<Field>Formatted or the acronym form
        // with the same suffix. Example: field "amount" is tried as getAmountFormatted first.
        Method formattedGetter = getGetterForField(object.getClass(), field, "formatted");

        Object value = null;
        if (formattedGetter == null) {
            // Without a formatted getter, the raw field value is read directly from the field.
            value = getFieldEnum(object, field);
        }
        else {
            try {
                value = formattedGetter.invoke(object);
            } catch (IllegalArgumentException e) {
                throw toRuntimeException(field.getFieldName(), object, FIELD_OBJECT_MISMATCH, e);
            } catch (IllegalAccessException e) {
                throw toRuntimeException(field.getFieldName(), object, ILLEGAL_ACCESS, e);
            } catch (InvocationTargetException e) {
                throw toRuntimeException(field.getFieldName(), object, WRONG_INVOCATION, e);
            }
        }

        // Null becomes "", so the @Nonnull contract holds.
        return value==null ? "" : value.toString();
    }

    /**
     * Gets the formatted actual value of all items in a collection
     *
     * @param object               Object to get field from
     * @param field                Field whose value should be retrieved
     * @return formatted strings of all collection items
     */
    @CheckForNull
    public static List<String> getFieldEnumFormattedCollection(Object object, FieldEnum field) {
        checkObjectAndField(object, field);

        final Object value = getFieldEnum(object, field);
        // A null field value gives null, not an empty list. A non-collection value throws below.
        if (value == null) {
            return null;
        }
        final List<String> formattedValues = Lists.newArrayList();
        if (value instanceof Collection<?>) {
            Collection<?> valueCollection = (Collection<?>)value;
            for (Object v : valueCollection) {
                if (v instanceof Formatted) {
                    Formatted formatted = (Formatted)v;
                    formattedValues.add(formatted.toFormattedString());
                }
                else {
                    // Elements that are not Formatted use String.valueOf, so a null element
                    // becomes "null".
                    formattedValues.add(String.valueOf(v));
                }
            }
        }
        else {
            throw new IllegalArgumentException("Field " + field + " must contain a Collection");
        }
        return formattedValues;
    }

    /**
     * Checks if the method and field of a given field name have the same type.
     *
     * @param clazz          The class to check the getter and method
     * @param field          The name of the field
     * @return true if the getter and the field have the same type
     */
    public static boolean isSameTypeInFieldAndGetter(Class<?> clazz, FieldEnum field) {
        Type getterType = null;
        Type fieldType = null;
        try {
            getterType = getGenericFieldType(clazz, field);
            fieldType = getGenericFieldTypeFromActualField(clazz, field);
        } catch (Exception e) {
            return false;
        }
        if (getterType == null || fieldType == null) {
            return false;
        }

        boolean bothGeneric = getterType instanceof ParameterizedType && fieldType instanceof ParameterizedType;
        boolean noneGeneric = !(getterType instanceof ParameterizedType) && !(fieldType instanceof ParameterizedType);
        if (bothGeneric) {
            ParameterizedType getterGenericType = (ParameterizedType)getterType;
            ParameterizedType fieldGenericType = (ParameterizedType)fieldType;
            Type getterInnerType = getterGenericType.getActualTypeArguments()[0];
            Type fieldInnerType = fieldGenericType.getActualTypeArguments()[0];
            // Both the full parameterized type and its first type argument must match. A getter
            // returning List<String> against a field declared as List<Object> gives false.
            return getterGenericType.equals(fieldGenericType) && getterInnerType.equals(fieldInnerType);
        }
        else if (noneGeneric) {
            if (!(getterType instanceof Class<?>) || !(fieldType instanceof Class<?>)) {
                return getterType.equals(fieldType);
            }
            Class<?> getterClass = (Class<?>)getterType;
            Class<?> fieldClass = (Class<?>)fieldType;
            return getterClass.equals(fieldClass);
        }
        else {
            // One side generic and the other not, such as a raw List field with a List<String>
            // getter, never counts as the same type.
            return false;
        }
    }

    /**
     * Gets the type of the method return type with the given field name.
     *
     * @param clazz          The class to check for getter methods
     * @param field          The name of the field
     * @return the type of the method return type with the given field name
     */
    @CheckForNull
    public static Class<?> getFieldType(Class<?> clazz, FieldEnum field) {
        return Types.toClass(getFieldType(clazz, field, false));
    }

    /**
     * Gets the type of the method return type with the given field name.
     *
     * @param clazz          The class to check for getter methods
     * @param field          The field
     * @return the type of the method return type with the given field name
     */
    @CheckForNull
    public static Type getGenericFieldType(Class<?> clazz, FieldEnum field) {
        return getFieldType(clazz, field, true);
    }

    /**
     * Gets the type of the method return type with the given field name.
     *
     * @param clazz             The class to check for getter methods
     * @param field             The field
     * @param returnGenericType flag whether the generic or simple type should be returned
     * @return the type of the method return type with the given field name
     */
    @CheckForNull
    private static Type getFieldType(Class<?> clazz, FieldEnum field, boolean returnGenericType) {
        checkClassAndField(clazz, field);

        final Method getterMethod = getGetter(clazz, field);
        if (getterMethod==null) {
            return null;
        }
        if (returnGenericType) {
            return getterMethod.getGenericReturnType();
        } else {
            return getterMethod.getReturnType();
        }
    }

    /**
     * Gets the type of the first parameter of the field's setter.
     *
     * @param clazz          The class to check for setter methods
     * @param field          The field
     * @return the type of the first parameter of the setter
     */
    @CheckForNull
    public static Class<?> getFieldTypeUsingSetter(Class<?> clazz, FieldEnum field) {
        return getFieldTypeUsingSetter(clazz, field, null);
    }

    /**
     * Gets the type of the first parameter of the field's setter, using the value's class or the
     * setter's type.
     *
     * @param clazz          The class to check for setter methods
     * @param field          The field
     * @param value          The value to check
     * @return the type of the first parameter of the setter
     */
    @CheckForNull
    public static Class<?> getFieldTypeUsingSetter(Class<?> clazz, FieldEnum field, @Nullable Object value) {
        return Types.toClass(getGenericFieldTypeUsingSetter(clazz, field, value));
    }

    /**
     * Gets the type of the first parameter of the field's setter.
     *
     * @param clazz          The class to check for setter methods
     * @param field          The field
     * @return the type of the first parameter of the setter
     */
    @CheckForNull
    public static Type getGenericFieldTypeUsingSetter(Class<?> clazz, FieldEnum field) {
        return getGenericFieldTypeUsingSetter(clazz, field, null);
    }

    /**
     * Gets the type of the first parameter of the field's setter, using the value's class or the
     * setter's type.
     *
     * @param clazz          The class to check for setter methods
     * @param field          The field
     * @param value          The value to check
     * @return the type of the first parameter of the setter
     */
    @CheckForNull
    public static Type getGenericFieldTypeUsingSetter(Class<?> clazz, FieldEnum field, @Nullable Object value) {
        // A given value decides the type by its runtime class, which may be a subclass of the
        // setter's parameter. Without a value, the typed setter lookup is tried first, then any
        // setter of that name. Setters without parameters are ignored. If nothing is found,
        // IllegalArgumentException is thrown.
        Type valueClass = null;
        if (value != null) {
            valueClass = value.getClass();
        }
        else {
            Method setter = null;
            if (field instanceof TypedFieldEnum) {
                setter = FieldSetter.getSetter(clazz, (TypedFieldEnum)field);
            }
            if (setter == null) {
                setter = FieldSetter.getSetterRegardlessOfType(clazz, field);
            }
            if (setter != null && setter.getParameterTypes().length > 0) {
                valueClass = setter.getGenericParameterTypes()[0];
            }
        }
        if (valueClass == null) {
            throw new IllegalArgumentException("Can't determine the value type from field " + field.getFieldName() + " and value " + value);
        }
        return valueClass;
    }

    /**
     * Gets the type as indicated in the actual field.
     *
     * @param clazz          The class to check for fields
     * @param field          The field contained in the class whose type should be returned
     * @return Class for the field's type or null if no such field/class exists
     */
    @CheckForNull
    public static Class<?> getFieldTypeFromActualField(Class<?> clazz, FieldEnum field) {
        // The non-generic path returns Field.getType(), which is always a Class or null, so the
        // cast cannot fail.
        return (Class<?>) getFieldTypeFromActualField(clazz, field, false);
    }

    /**
     * Gets the type as indicated in the actual field.
     *
     * @param clazz          The class to check for fields
     * @param field          The field contained in the class whose type should be returned
     * @return Type for the field's class or null if no such field/class exists
     */
    @CheckForNull
    public static Type getGenericFieldTypeFromActualField(Class<?> clazz, FieldEnum field) {
        return getFieldTypeFromActualField(clazz, field, true);
    }

    /**
     * Gets the type as indicated in the actual field.
     *
     * @param clazz          The class to check for fields
     * @param field          The field contained in the class whose type should be returned
     * @param returnGenericType flag whether the generic or simple type should be returned
     * @return Type for the field's class or null if no such field/class exists
     */
    @CheckForNull
    private static Type getFieldTypeFromActualField(Class<?> clazz, FieldEnum field, boolean returnGenericType) {
        checkClassAndField(clazz, field);

        try {
            final Field actualField = BOFieldFinder.getField(clazz, field);
            if (returnGenericType) {
                return actualField.getGenericType();
            }
            else {
                return actualField.getType();
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Gets the actual value of a field using its getter.
     *
     * @param object               Object to get field from
     * @param field                A FieldEnum whose value should be retrieved
     * @return Value of the field
     */
    @CheckForNull
    public static Object getFieldEnumWithGetter(Object object, FieldEnum field) {
        checkObjectAndField(object, field);

        final Method getter = getGetter(object.getClass(), field);
        if(getter == null) {
            return null;
        }
        try {
            return getter.invoke(object);
        } catch (IllegalArgumentException e) {
            throw toRuntimeException(field.getFieldName(), object, FIELD_OBJECT_MISMATCH, e);
        } catch (IllegalAccessException e) {
            throw toRuntimeException(field.getFieldName(), object, ILLEGAL_ACCESS, e);
        } catch (InvocationTargetException e) {
            throw toRuntimeException(field.getFieldName(), object, WRONG_INVOCATION, e);
        }
    }

    /**
     * Gets the value of a field using its getter.
     *
     * @param object               Object to get field from
     * @param fieldName            The name of a field whose value should be retrieved
     * @param useAcronyms          flag whether to use acronyms or not
     * @return Value of the field
     */
    @CheckForNull
    public static Object getFieldWithGetter(Object object, String fieldName, boolean useAcronyms) {
        checkObjectAndField(object, fieldName);

        final Method getter = getGetter(object.getClass(), fieldName, useAcronyms);
        if(getter == null) {
            return null;
        }
        try {
            return getter.invoke(object);
        } catch (IllegalArgumentException e) {
            throw toRuntimeException(fieldName, object, FIELD_OBJECT_MISMATCH, e);
        } catch (IllegalAccessException e) {
            throw toRuntimeException(fieldName, object, ILLEGAL_ACCESS, e);
        } catch (InvocationTargetException e) {
            throw toRuntimeException(fieldName, object, WRONG_INVOCATION, e);
        }
    }

    /**
     * Taking the getters/setters conventions of java into account, this method will
     * find the getter of a field if available and only use field information if
     * it is needed.
     *
     * @param clazz               Class the getter is for
     * @param field               A FieldEnum which is used as basis for finding the getter
     * @return Method to get the field's value
     */
    @CheckForNull
    public static Method getGetter(Class<?> clazz, FieldEnum field) {
        checkClassAndField(clazz, field);

        return getGetterForField(clazz, field, null);
    }

    /**
     * Taking the getters/setters conventions of java into account, this method will
     * find the getter of a field if available and only use field information if
     * it is needed.
     *
     * @param clazz               Class the getter is for
     * @param fieldName           The name of a field which is used as basis for finding the getter
     * @param useAcronyms         flag whether to use acronyms or not
     * @return Method to get the field's value
     */
    @CheckForNull
    public static Method getGetter(Class<?> clazz, String fieldName, boolean useAcronyms) {
        checkClassAndField(clazz, fieldName);

        // Lookup order is get<Name>, then is<Name>, then, only if useAcronyms is set, the acronym
        // form. The first hit wins.
        Method method = getRealGetter(clazz, "get" + StringUtils.capitalize(fieldName));
        if (method == null) {
            method = getRealGetter(clazz, "is" + StringUtils.capitalize(fieldName));
        }

        // At this point we know that even the "getXYZ" and "isXYZ" didn't work
        // at this level we also want to make sure that something starting with an
        // acronym is getting the right name (e.g. "ID" should be mapped to "getID").
        if (useAcronyms && (method == null)) {
            method = getRealGetter(clazz, getFieldStartingWithAcronym(fieldName, "get"));
        }
        return method;
    }

    /**
     * Gets a getter for a field, adding suffix if it is not empty
     * @param clazz
     * @param field
     * @param suffix
     */
    @CheckForNull
    private static Method getGetterForField(Class<?> clazz, FieldEnum field, String suffix) {
        checkClassAndField(clazz, field);
        String cleanSuffix = StringUtils.isEmpty(suffix) ? "" : StringUtils.capitalize(suffix);
        Method method = getRealGetter(clazz, "get" + StringUtils.capitalize(field.getFieldName()) + cleanSuffix);
        if (method == null) {
            method = getRealGetter(clazz, "is" + StringUtils.capitalize(field.getFieldName()) + cleanSuffix);
        }

        // At this point we know that even the "getXYZ" and "isXYZ" didn't work
        // this level we also want to make sure that something starting with an
        // acronym is getting the right name (e.g. "ID" should be mapped to "getID").
        if (method == null) {
            // This fallback always runs, with no acronym flag. The name comes from the enum's
            // toString(), not getFieldName(), so a name containing "_" takes the
            // constant-splitting path.
            method = getRealGetter(clazz, getFieldStartingWithAcronym(field, "get") + cleanSuffix);
        }
        return method;
    }

    @CheckForNull
    private static Method getRealGetter(Class<?> clazz, String getterName) {
        try {
            // getMethod finds only public methods, inherited ones included, with no parameters. A
            // SecurityException is treated like a missing method.
            return clazz.getMethod(getterName, new Class[] {});
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Makes sure that fields starting with acronyms are matched versus
     * getters like "getXYZ", not "getXyz".
     *
     * @param field a field enum
     * @param prefix the prefix to use
     * @return String name of the getter matching the field
     */
    static @Nonnull String getFieldStartingWithAcronym(FieldEnum field, String prefix) {
        return getFieldStartingWithAcronym(field.toString(), prefix);
    }

    /**
     * Makes sure that fields starting with acronyms are matched versus
     * getters like "getXYZ", not "getXyz".
     *
     * @param fieldname the field to check
     * @param prefix the prefix to use
     * @return String name of the getter matching the field
     */
    static @Nonnull String getFieldStartingWithAcronym(String fieldname, String prefix) {
        List<String> words = null;
        boolean isFieldConstant = false;
        if (fieldname.contains("_")) {
            // assume as a field constant transferred to a String
            isFieldConstant = true;
            // StringUtils.split drops empty tokens, so "ID__NAME" gives ["ID", "NAME"]. A name
            // made only of underscores gives no words, and get(0) below then throws.
            words = Arrays.asList(StringUtils.split(fieldname,'_'));
        } else {
            isFieldConstant = false;
            words = FieldName.splitCamelCaseFieldName(fieldname);
        }

        // potential acronym is in front (only one word in acronym case)
        String firstWord = words.get(0);
        // Only the first word is checked, so an acronym later in the name does not change the
        // result.
        if (FieldName.isAcronym(firstWord)) {
            // prefix followed by the acronym
            String getterName =  prefix + firstWord.toUpperCase(Locale.ENGLISH);

            // depending on detection method, combine the other items differently
            if (words.size() > 1) {
                if (isFieldConstant) {
                    String fieldName = FieldName.toFieldNameWithAcronyms(fieldname);
                    // For constant-style names, the uppercased getterName above is discarded. The
                    // converted name's first firstWord.length() characters are replaced by
                    // firstWord exactly as written in the constant.
                    getterName = prefix + StringUtils.overlay(fieldName, firstWord, 0, firstWord.length());
                }
                else {
                    // just add the remaining words as regular words
                    getterName = getterName + StringUtils.join(words.subList(1, words.size()),"");
                }
            }

            return getterName;
        }

        // Used when the first word is no acronym. Example: "fooBar" gives "getFooBar". A
        // constant-style name is only capitalized here, with its underscores left in place.
        return prefix + StringUtils.capitalize(fieldname);
    }

    /**
     * Helper method to convert an exception which occurred during reflection to
     * a RuntimeException with a given detail message.
     *
     * @param fieldName
     * @param object
     * @param detail
     * @param e
     * @return A runtime exception containing enough information to debug
     */
    @Nonnull
    private static RuntimeException toRuntimeException(String fieldName, Object object, String detail, Exception e) {
        // Callers may pass a Class instead of an instance, and the message then says "class".
        final String objectPart = (object instanceof Class<?>) ? "class " : "object ";
        return new RuntimeException("Can't access field '" + fieldName + "' in " + objectPart + object + ": " + detail, e);
    }

    private static void checkObjectAndField(Object object, Object field) {
        checkObject(object);
        checkField(field);
    }

    private static void checkClassAndField(Class<?> clazz, Object field) {
        checkClass(clazz);
        checkField(field);
    }

    private static void checkObject(Object object) {
        Validate.notNull(object, NO_OBJECT_SPECIFIED);
    }

    private static void checkClass(Class<?> clazz) {
        Validate.notNull(clazz, NO_CLASS_SPECIFIED);
    }

    /**
     * Null is always rejected, as are an empty collection and an empty string. Other types, such
     * as FieldEnum, are only checked for null.
     */
    private static void checkField(Object field) {
        Validate.notNull(field, NO_FIELD_SPECIFIED);
        if (field instanceof Collection<?>) {
            Collection<?> fieldCollection = (Collection<?>)field;
            Validate.notEmpty(fieldCollection, NO_FIELD_SPECIFIED);
        }
        if (field instanceof String) {
            String fieldName = (String)field;
            Validate.notEmpty(fieldName, NO_FIELD_SPECIFIED);
        }
    }

}
