package ch.ipi.esv.util.reflection.field;

import ch.ipi.esv.util.type.FieldEnumSupplier;
import ch.ipi.esv.util.type.enums.FieldEnum;
import ch.ipi.esv.util.type.enums.TypedFieldEnum;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Static helpers that compare or copy values between two FieldEnumSupplier objects of the same
 * class through their public getters and setters.
 */
public final class FieldCompareUtil {

    private FieldCompareUtil() {

    }

    /**
     * Applies the value of the given field from the left object (FROM) to the right object (TO) only if the value of the FROM is neither null nor blank string
     * @param fieldEnum field to apply from FROM to TO
     * @param objFrom object with value for field
     * @param objTo target object
     */
    public static void applyNotEmptyField (TypedFieldEnum fieldEnum, FieldEnumSupplier objFrom, FieldEnumSupplier objTo) {
        // Both objects must have the same concrete class, otherwise IllegalArgumentException. The
        // getter and setter are resolved before the value is read, so a missing setter fails even
        // when the value would be skipped.
        checkObjects(objFrom, objTo);
        final Method getter = getFieldGetter(objFrom.getClass(), fieldEnum);
        final Method setter = getFieldSetter(objTo.getClass(), fieldEnum);

        final Object value = invoke(getter, objFrom);
        // The test runs on toString(), so a whitespace-only string, or any object whose toString()
        // is blank, is skipped. Values such as 0 or false are still copied.
        if(value != null && !StringUtils.isBlank(value.toString())) {
            invoke(setter, objTo, value);
        }
    }

    /**
     * Gets all field enums which contain equal values in both objects
     * @param obj1 first object to compare
     * @param obj2 second object to compare of get same class type
     * @return list of fields with equal content
     */
    public static List<FieldEnum> getEqualFields(FieldEnumSupplier obj1, FieldEnumSupplier obj2) {
        checkObjects(obj1, obj2);
        return getFields(obj1, obj2, true);
    }

    /**
     * Gets all field enums which contain not equal values in both objects
     * @param obj1 first object to compare
     * @param obj2 second object to compare of get same class type
     * @return list of fields with not equal content
     */
    public static List<FieldEnum> getNotEqualFields(FieldEnumSupplier obj1, FieldEnumSupplier obj2) {
        checkObjects(obj1, obj2);
        return getFields(obj1, obj2, false);
    }

    /**
     * Checks a single field for equality
     * @param field field to check
     * @param obj1 first object to compare
     * @param obj2 second object to compare of get same class type
     * @param <T> this object type
     * @return true if equal else false
     */
    public static <T extends FieldEnumSupplier> boolean isEqual(FieldEnum field, T obj1, T obj2) {
        checkObjects(obj1, obj2);

        final Method getter = getFieldGetter(obj1.getClass(), field);
        // Two null values count as equal. The getter comes from obj1's class, and checkObjects
        // guarantees it also fits obj2.
        return ObjectUtils.equals(invoke(getter, obj1), invoke(getter, obj2));
    }

    private static List<FieldEnum> getFields(FieldEnumSupplier obj1, FieldEnumSupplier obj2, boolean equal) {
        List<FieldEnum> fields = new ArrayList<>();
        // Only obj1's field enums are visited, and the result keeps their order. Each isEqual call
        // repeats the class check and reads both getters again.
        for(FieldEnum fieldEnum : obj1.getFieldEnums()) {
            if((equal && FieldCompareUtil.isEqual(fieldEnum, obj1, obj2)) || !equal && !FieldCompareUtil.isEqual(fieldEnum, obj1, obj2)) {
                fields.add(fieldEnum);
            }
        }
        return fields;
    }

    private static void checkObjects(FieldEnumSupplier obj1, FieldEnumSupplier obj2) {
        Validate.notNull(obj1);
        Validate.notNull(obj2);
        Validate.isTrue(obj1.getClass().equals(obj2.getClass()), "class types are different!");
    }

    private static Method getFieldGetter(Class<? extends FieldEnumSupplier> clazz, FieldEnum field) {
        // A failed lookup makes Validate.notNull throw NullPointerException with the field name in
        // the message.
        return Validate.notNull(FieldGetter.getGetter(clazz, field), "no getter method found for field " + field.getFieldName());
    }

    private static Method getFieldSetter(Class<? extends FieldEnumSupplier> clazz, TypedFieldEnum field) {
        return Validate.notNull(FieldSetter.getSetter(clazz, field), "no setter method found for field " + field.getFieldName());
    }

    private static Object invoke(Method method, Object object, Object... args) {
        try {
            // Every reflective failure becomes an unchecked RuntimeException. For
            // InvocationTargetException, the getter's or setter's own exception is its cause.
            return method.invoke(object, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

}
