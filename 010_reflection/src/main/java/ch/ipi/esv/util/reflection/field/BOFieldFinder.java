package ch.ipi.esv.util.reflection.field;

import ch.ipi.esv.util.reflection.constants.ClassConstants;
import ch.ipi.esv.util.type.FieldEnumSupplier;
import ch.ipi.esv.util.type.enums.FieldEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;

/**
 * <p>
 * Methods to get the fields and field names of a business object or <br>
 * a class. Also a method to find a field in a class by the corresponding <br>
 * FieldEnum.
 * </p>
 * <p>
 * Example: <br>
 * To get the Field for a field with a FieldEnum all what you need is a <br>
 * surrogate class with static fields (similar to FieldEnum itself) in it <br>
 * and call the method {@link #getField(Class, FieldEnum)} with the class <br>
 * and the FieldEnum object - or - create a new instance of the surrogate <br>
 * class and call the method {@link #getField(Object, FieldEnum)} with the <br>
 * object and the FieldEnum object.
 * </p>
 */
public class BOFieldFinder
{
    // static strings
    private static final String NO_FIELD_SPECIFIED = "No field specified";
    private static final String FOUND_DOUBLE_FIELD = "Found double field ";
    private static final String NO_OBJECT_SPECIFIED = "No object specified";
    private static final String NO_CLASS_SPECIFIED = "No class specified";

    private BOFieldFinder()
    {
        // private constructor
    }

    /**
     * Get the fields of the given bo class or instance.
     * 
     * @param clazz
     *            the bo class.
     * @return the list of fields of that class.
     * @throws IllegalArgumentException
     *             if the class is null.
     */
    public static List<Field> getBOFields(Class<?> clazz)
    {
        // By default every name in BOFieldsToIgnore is skipped.
        return getBOFields(clazz, BOFieldsToIgnore.getFieldNames());
    }

    /**
     * Get the fields of the given bo class or instance.
     * 
     * @param clazz
     *            the bo class.
     * @param fieldsToIgnore
     *            the names of the fields to be ignored.
     * @return the list of fields of that class.
     * @throws IllegalArgumentException
     *             if the class is null.
     */
    public static List<Field> getBOFields(Class<?> clazz, String... fieldsToIgnore)
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException(NO_CLASS_SPECIFIED);
        }
        List<Field> fields = new ArrayList<Field>();
        Class<?> workingClass = clazz;
        // Walks from clazz up through its superclasses. It stops at the first class outside
        // "ch.ipi.", so base-class fields from other packages are excluded. Subclass fields come
        // first.
        while (true)
        {
            if (!workingClass.getPackage().getName().startsWith(ClassConstants.PACKAGE_CH_IPI))
            {
                break;
            }
            Field[] currentFields = workingClass.getDeclaredFields();
            for (Field currentField : currentFields)
            {
                int fieldModifiers = currentField.getModifiers();
                // Only static final fields are dropped. Static non-final fields stay, and private
                // fields are included, since getDeclaredFields returns every visibility.
                boolean isConstant = Modifier.isStatic(fieldModifiers) && Modifier.isFinal(fieldModifiers);
                // The ignore list matches simple names on every level of the hierarchy.
                if (isConstant || ignoreField(currentField, fieldsToIgnore))
                {
                    continue;
                }
                fields.add(currentField);
            }
            workingClass = workingClass.getSuperclass();
            // Interfaces have a null superclass and end the walk here.
            if (workingClass == null)
            {
                break;
            }
        }
        return fields;
    }

    /**
     * Get the fields of the given bo clazz or instance.
     * 
     * @param clazz
     *            clazz the bo class.
     * @return the set of field names of that clazz.
     * @throws IllegalArgumentException
     *             if the class is null.
     */
    public static Set<String> getBOFieldNames(Class<?> clazz)
    {
        return getBOFieldNames(clazz, BOFieldsToIgnore.getFieldNames());
    }

    /**
     * Get the fields of the given bo clazz or instance.
     * 
     * @param clazz
     *            clazz the bo class.
     * @param fieldsToIgnore
     *            names of the fields to be ignored
     * @return the set of field names of that clazz.
     * @throws IllegalArgumentException
     *             if the class is null.
     */

    public static Set<String> getBOFieldNames(Class<?> clazz, String... fieldsToIgnore)
    {
        // getFieldNames throws IllegalStateException when a subclass field shadows a superclass
        // field of the same name.
        List<Field> fields = getBOFields(clazz, fieldsToIgnore);
        return getFieldNames(fields);
    }

    /**
     * Get the field with a given FieldEnum of the given instance. This is only useful, if the FieldEnum object has not
     * changed in the meantime and only a renamed member variable is present.
     * 
     * @param object
     *            the object instance of the class containing the field.
     * @param field
     *            the FieldEnum defining the field in the class.
     * @return the field.
     * @throws IllegalArgumentException
     *             Throws an IllegalArgumentException for object, class, <br>
     *             or fieldEnum null.
     */
    public static Field getField(Object object, FieldEnum field)
        throws IllegalArgumentException
    {
        if (object == null)
        {
            throw new IllegalArgumentException(NO_OBJECT_SPECIFIED);
        }
        // The runtime class is used, so a subclass instance is searched from the subclass down.
        return getField(object.getClass(), field);
    }

    /**
     * Get the field with a given FieldEnum of the given class or instance. This is only useful, if the FieldEnum object
     * has not changed in the meantime and only a renamed member variable is present.
     * 
     * @param clazz
     *            the class containing the field.
     * @param field
     *            the FieldEnum defining the field in the class.
     * @return the field.
     * @throws IllegalArgumentException
     *             throws an IllegalArgumentException for object, class, <br>
     *             or fieldEnum null.
     */
    public static Field getField(Class<?> clazz, FieldEnum field)
        throws IllegalArgumentException
    {
        if (clazz == null)
        {
            throw new IllegalArgumentException(NO_CLASS_SPECIFIED);
        }
        if (field == null)
        {
            throw new IllegalArgumentException(NO_FIELD_SPECIFIED);
        }
        // getAllSuperclasses runs from nearest to farthest. clazz is put in front so its own field
        // wins over a same-named superclass field.
        List<Class<?>> classes = ClassUtils.getAllSuperclasses(clazz);
        classes.add(0, clazz);
        String fieldName = field.getFieldName();
        Field realField = null;
        for (Class<?> classToCheck : classes)
        {
            // This checks the class name, while getBOFields checks the package name. If clazz
            // itself is outside "ch.ipi.", nothing is searched and the call throws below.
            if (!classToCheck.getName().startsWith(ClassConstants.PACKAGE_CH_IPI))
            {
                break;
            }
            try
            {
                // getDeclaredField sees every visibility but only this level, hence the loop.
                realField = classToCheck.getDeclaredField(fieldName);
                // setAccessible never throws and may leave the field inaccessible, so a later get
                // can still fail with IllegalAccessException.
                realField = FieldAccessor.setAccessible(realField);
                break;
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
        }

        if (realField == null)
        {
            throw new IllegalArgumentException("Can't get field " + fieldName + " from class " + clazz);
        }
        return realField;
    }

    /**
     * Get the FieldEnum with the specified name.
     * 
     * @param object
     *            the object to search for the FieldEnum.
     * @param fieldName
     *            the name of the field to search for.
     * @return the FieldEnum containing the field.
     */
    public static FieldEnum getFieldEnum(Object object, String fieldName)
        throws IllegalArgumentException
    {
        if (object == null)
        {
            throw new IllegalArgumentException(NO_OBJECT_SPECIFIED);
        }
        if (fieldName == null)
        {
            throw new IllegalArgumentException(NO_FIELD_SPECIFIED);
        }
        if (!(object instanceof FieldEnumSupplier))
        {
            throw new IllegalArgumentException("Object is not a " + FieldEnumSupplier.class.getSimpleName());
        }
        FieldEnumSupplier fieldEnumSupplier = (FieldEnumSupplier) object;
        for (FieldEnum fieldEnum : fieldEnumSupplier.getFieldEnums())
        {
            if (fieldEnum.getFieldName().equals(fieldName))
            {
                return fieldEnum;
            }
        }
        // Unlike getField, no match gives null rather than an exception.
        return null;
    }

    /**
     * Get the set of field names of the given Collection.
     * 
     * @param fields
     *            a collection of fields.
     * @return the field names.
     */
    public static Set<String> getFieldNames(Collection<Field> fields)
    {
        if (fields == null)
        {
            throw new IllegalArgumentException(NO_FIELD_SPECIFIED);
        }
        Set<String> fieldNames = new HashSet<String>();
        for (Field field : fields)
        {
            // Only the JaCoCo field is skipped here, not the full ignore list.
            if (ignoreField(field))
            {
                continue;
            }
            String fieldName = field.getName();
            // A HashSet would silently merge duplicates, so a repeated name is reported instead.
            if (fieldNames.contains(fieldName))
            {
                throw new IllegalStateException(FOUND_DOUBLE_FIELD + fieldName);
            }
            fieldNames.add(fieldName);
        }
        return fieldNames;
    }

    /**
     * Get the FieldEnums of the field enum supplier.
     * 
     * @param object
     *            the field enum supplier.
     * @return the field enums.
     */
    public static Map<String, FieldEnum> getFieldEnums(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException(NO_OBJECT_SPECIFIED);
        }
        if (!(object instanceof FieldEnumSupplier))
        {
            throw new IllegalArgumentException("Object must be a " + FieldEnumSupplier.class);
        }

        Map<String, FieldEnum> fields = new HashMap<String, FieldEnum>();

        FieldEnum[] fieldEnums = ((FieldEnumSupplier) object).getFieldEnums();
        for (FieldEnum fieldEnum : fieldEnums)
        {
            String fieldName = fieldEnum.getFieldName();
            // Same rule as getFieldNames: the JaCoCo field is skipped and duplicates throw.
            if (ignoreField(fieldName))
            {
                continue;
            }
            if (fields.containsKey(fieldName))
            {
                throw new IllegalStateException(FOUND_DOUBLE_FIELD + fieldName);
            }

            fields.put(fieldName, fieldEnum);
        }
        return fields;
    }

    /**
     * Get the fields of the given instance.
     * 
     * @param object
     *            an object.
     * @return a map between the field names and the fields
     */
    public static Map<String, Field> getFields(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException(NO_OBJECT_SPECIFIED);
        }
        Map<String, Field> fields = new HashMap<String, Field>();
        // getBOFields already applies the default ignore list, and it can return two fields with
        // one name when a subclass shadows a field.
        List<Field> boFields = getBOFields(object.getClass());
        for (Field boField : boFields)
        {
            if (ignoreField(boField))
            {
                continue;
            }
            String fieldName = boField.getName();
            if (fields.containsKey(fieldName))
            {
                throw new IllegalStateException(FOUND_DOUBLE_FIELD + fieldName);
            }
            fields.put(fieldName, boField);
        }
        return fields;

    }

    // --------------------------------------
    // Private methods
    // --------------------------------------
    private static boolean ignoreField(Field field)
    {
        return ignoreField(field.getName());
    }

    private static boolean ignoreField(Field field, String[] fieldsToIgnore)
    {
        return ignoreField(field.getName(), fieldsToIgnore);
    }

    private static boolean ignoreField(String fieldName)
    {
        // "$jacocoData" is the field added by JaCoCo coverage instrumentation, so it is skipped in
        // every lookup.
        return fieldName.equals(BOFieldsToIgnore.JACOCO_DATA.getFieldName());
    }

    private static boolean ignoreField(String fieldName, String[] fieldsToIgnore)
    {
        // ArrayUtils.contains is false for a null array, so a null list ignores only the JaCoCo
        // field.
        return ignoreField(fieldName) || ArrayUtils.contains(fieldsToIgnore, fieldName);
    }
}
