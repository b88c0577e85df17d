package ch.ipi.esv.util.reflection.field;

import ch.ipi.esv.util.type.collection.IdentitySet;
import ch.ipi.esv.util.type.enums.FieldEnum;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ClassUtils;

/**
 * Recursively sets the fields of an entire object 'tree' with the same name as a key in 'fields'
 * to the corresponding value in 'fields'.
 */
public class RecursiveFieldSetter {

    public static final String UUID_FIELD_NAME = "uuid";

    private RecursiveFieldSetter() {
    }

    // -- public

    public static Object setFieldNames(Object object, Map<String, Object> fields) {

        // Starts with an empty identity set and an empty ignore set, and never replaces "uuid"
        // fields.
        return setFieldNames(object, IdentitySet.of(), fields, new HashSet<Class<?>>(), false);
    }

    public static Object setFieldNames(Object object, Map<String, Object> fields,
        Set<Class<?>> classesToIgnore) {

        return setFieldNames(object, IdentitySet.of(), fields, classesToIgnore, false);
    }

    // -- private

    private static Object setFieldNamesWithUUID(Object object, Map<String, Object> fields,
        Set<Class<?>> classesToIgnore) {

        return setFieldNames(object, IdentitySet.of(), fields, classesToIgnore, true);
    }

    /**
     * Override class fields.
     */
    private static Object setFieldNames(final Object object, final Set<Object> visitedObjects,
        Map<String, Object> fields, Set<Class<?>> classesToIgnore, boolean setUUID) {

        if (object == null) {
            // stop the recursive extraction process
            return null;
        }
        // Objects are tracked by identity, so cycles end here and a shared object is processed
        // only once, however many paths lead to it.
        if (visitedObjects.contains(object)) {
            return object;
        }
        // The object is recorded before the ignore check, so instances of ignored classes are
        // remembered too.
        visitedObjects.add(object);

        Class<?> thisClass = object.getClass();
        // Only the exact runtime class is matched; subclasses of an ignored class are still
        // walked.
        if (classesToIgnore.contains(thisClass)) {
            return object;
        }

        // the class and all super-classes modulo the ones belonging to some 3rd party package
        List<Class<?>> classesToCheck = ClassUtils.getAllSuperclasses(thisClass);
        // The superclasses come nearest first, and this class is appended last, so inherited
        // fields are handled before the class's own fields.
        classesToCheck.add(thisClass);

        for (Class<?> classToCheck : classesToCheck) {
            Package packageToCheck = classToCheck.getPackage();
            // Anything outside "ch.ipi." is skipped, including java.* types reached through
            // recursion (String, boxed values, maps).
            if (packageToCheck == null || !packageToCheck.getName().startsWith("ch.ipi.")) {
                // 3rd party package: don't look further into it
                continue;
            }
            Set<String> fieldNames = fields.keySet();

            // Iterate once over all declared fields for this class.
            // Final fields are ignored.
            for (Field field : classToCheck.getDeclaredFields()) {
                int fieldModifiers = field.getModifiers();

                // skip final fields
                if (Modifier.isFinal(fieldModifiers)) {
                    continue;
                }

                String fieldName = field.getName();
                Field accessibleField = FieldAccessor.setAccessible(field);
                try {
                    // The uuid check comes before the map lookup, so with setUUID a "uuid" key in
                    // the map has no effect.
                    if (fieldName.equals(UUID_FIELD_NAME) && setUUID) {
                        // set field to new uuid
                        String newUUID = UUID.randomUUID().toString();
                        accessibleField.set(object, newUUID);
                    }
                    // if we find a field in the map with this name, set the value
                    else if (fieldNames.contains(fieldName)) {
                        Object newValue = fields.get(fieldName);
                        // A replaced field is not descended into. A null map value on a primitive
                        // field throws IllegalArgumentException, which is wrapped below.
                        accessibleField.set(object, newValue);
                    }
                    // for collections, iterate over their values
                    else if (isCollection(accessibleField)) {
                        Collection<?> collection = (Collection<?>) accessibleField.get(object);
                        if (collection != null) {
                            for (Object element : collection) {
                                setFieldNames(element, visitedObjects, fields, classesToIgnore, setUUID);
                            }
                        }
                    }
                    // for arrays, iterate over their values
                    else if (accessibleField.getType().isArray()) {
                        // the array itself
                        Object arrayValue = accessibleField.get(object);
                        if (arrayValue != null) {
                            // Array.get boxes primitive elements, and the package filter then
                            // stops the recursion on them.
                            for (int i = 0; i < Array.getLength(arrayValue); i++) {
                                setFieldNames(Array.get(arrayValue, i), visitedObjects, fields, classesToIgnore,
                                    setUUID);
                            }
                        }
                    } else {
                        // recursively override the sub-fields of the referenced object
                        setFieldNames(accessibleField.get(object), visitedObjects, fields, classesToIgnore, setUUID);
                    }
                }
                catch (IllegalArgumentException e) {
                    // Reflective failures become unchecked exceptions carrying the field name and
                    // the object's toString().
                    throw toRuntimeException(fieldName, object, "Field/object mismatch", e);
                }
                catch (IllegalAccessException e) {
                    throw toRuntimeException(fieldName, object, "Illegal access", e);
                }
            }
        }
        return object;
    }

    // -- enum based API

    public static Object setFieldEnums(Object object, Map<FieldEnum, Object> fields) {

        return setFieldEnums(object, fields, new HashSet<Class<?>>());
    }

    /**
     * Set fields for the given enums which are assumed to have the same names as the fields we want
     * to set.
     */
    public static Object setFieldEnums(Object object, Map<FieldEnum, Object> fields, Set<Class<?>> classesToIgnore) {

        // Keys are reduced to field names, so two enums with the same field name leave only the
        // later entry.
        Map<String, Object> newFields = new HashMap<>(fields.size());
        for (Map.Entry<FieldEnum, Object> entry : fields.entrySet()) {
            newFields.put(entry.getKey().getFieldName(), entry.getValue());
        }
        return setFieldNames(object, newFields, classesToIgnore);
    }

    /**
     * Set fields for the given enums which are assumed to have the same names as the fields we want
     * to set, and set uuid fields to a new value.
     */
    public static Object setFieldEnumsWithUUID(Object object, Map<FieldEnum, Object> fields,
        Set<Class<?>> classesToIgnore) {

        Map<String, Object> newFields = new HashMap<>(fields.size());
        for (Map.Entry<FieldEnum, Object> entry : fields.entrySet()) {
            newFields.put(entry.getKey().getFieldName(), entry.getValue());
        }
        return setFieldNamesWithUUID(object, newFields, classesToIgnore);
    }

    // -- helpers

    private static boolean isCollection(Field field) {
        return Collection.class.isAssignableFrom(field.getType());
    }

    private static RuntimeException toRuntimeException(String fieldName, Object object, String detail,
        Exception e) {

        return new RuntimeException("Can't access field '" + fieldName + "' in object " + object + ": " + detail, e);
    }
}
