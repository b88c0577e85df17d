package ch.ipi.esv.util.reflection.field;

import ch.ipi.esv.util.type.enums.FieldEnum;
import ch.ipi.esv.util.type.enums.TypedFieldEnum;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Modifies the values of fields.
 */
public class FieldSetter {

	private static final String INVOCATION_TARGET_EXCEPTION = "Invocation target exception";

	private static final String ILLEGAL_ACCESS = "Illegal access";

	private static final String FIELD_OBJECT_MISMATCH = "Field/object mismatch";

	private static final String NO_FIELD_SPECIFIED = "No field specified";
	private static final String NO_CLASS_SPECIFIED = "No class specified";

	/**
	 * Looked up by Class.toString(). For primitives that is the bare name ("int"), while reference
	 * types print as "class ..." or "interface ...". So only primitive field types are found here.
	 */
	private static final Map<String, Class<?>> WRAPPER_TYPES = new HashMap<>();
	static {
		WRAPPER_TYPES.put("boolean", java.lang.Boolean.class);
		WRAPPER_TYPES.put("char", java.lang.Character.class);
		WRAPPER_TYPES.put("byte", java.lang.Byte.class);
		WRAPPER_TYPES.put("short", java.lang.Short.class);
		WRAPPER_TYPES.put("int", java.lang.Integer.class);
		WRAPPER_TYPES.put("long", java.lang.Long.class);
		WRAPPER_TYPES.put("float", java.lang.Float.class);
		WRAPPER_TYPES.put("double", java.lang.Double.class);
		WRAPPER_TYPES.put("void", java.lang.Void.class);
	}

	private FieldSetter() {
	}

	/**
	 * Changes some fields in an object.
	 * 
	 * @param object object to work with.
	 * @param fields map with the field names to modify (key) and their new values
	 *               (value)
	 * @return the object with the changes
	 */
	public static Object setFieldNames(Object object, Map<String, Object> fields) {
		// A null object returns null without inspecting the map.
		if (object == null) {
			return null;
		}

		Class<?> thisClass = object.getClass();

		// Nearest superclass first, the object's own class last. A field name declared at several
		// levels is set at every level.
		List<Class<?>> classesToCheck = ClassUtils.getAllSuperclasses(thisClass);
		classesToCheck.add(thisClass);

		for (Class<?> classToCheck : classesToCheck) {
			for (Field field : classToCheck.getDeclaredFields()) {

				String fieldName = field.getName();
				try {
					// Names in the map that no class in the hierarchy declares are ignored without
					// error.
					if (fields.containsKey(fieldName)) {
						Field accessibleField = FieldAccessor.setAccessible(field);
						Class<?> fieldType = accessibleField.getType();
						Object newValue = fields.get(fieldName);
						// Primitive fields skip this check, because a boxed value such as Integer
						// is not assignable to int.class. Field.set unboxes it and throws
						// IllegalArgumentException on a wrong type or null.
						if (newValue != null && !isWrapperType(fieldType) && !fieldType.isAssignableFrom(newValue.getClass())) {
							// Caught below and rethrown wrapped as "Field/object mismatch".
							throw new IllegalArgumentException(
									"Can't set field '" + fieldName + "': " + "Existing type " + fieldType + " not compatible with new type " + newValue.getClass());
						}
						accessibleField.set(object, newValue);
					}
				} catch (IllegalArgumentException e) {
					// field/object do not match
					throw toRuntimeException(fieldName, object, FIELD_OBJECT_MISMATCH, e);
				} catch (IllegalAccessException e) {
					// illegal access
					throw toRuntimeException(fieldName, object, ILLEGAL_ACCESS, e);
				}
			}
		}

		return object;
	}

	/**
	 * Changes a field in an object.
	 * 
	 * @param object     object to work with.
	 * @param fieldName  name of field to modify
	 * @param fieldValue new value to set for the field
	 * @return the object with the changes
	 * @see #setFieldNames(Object, Map)
	 */
	public static Object setFieldName(Object object, String fieldName, Object fieldValue) {
		Map<String, Object> fieldValues = new HashMap<String, Object>();
		fieldValues.put(fieldName, fieldValue);
		return setFieldNames(object, fieldValues);
	}

	/**
	 * Changes some fields in an object.
	 * 
	 * @param object object to work with.
	 * @param fields map with the field names enum to modify (key) and their new
	 *               values (value)
	 * @return the object with the changes
	 * @see #setFieldNames(Object, Map)
	 */
	public static Object setFieldEnums(Object object, Map<FieldEnum, Object> fields) {
		// Two enums with the same field name collapse to one entry. Which value remains follows
		// HashMap iteration order.
		Map<String, Object> newFields = new HashMap<String, Object>(fields.size());
		for (Map.Entry<FieldEnum, Object> entry : fields.entrySet()) {
			newFields.put(entry.getKey().getFieldName(), entry.getValue());
		}
		return setFieldNames(object, newFields);
	}

	/**
	 * Changes a fields in an object.
	 * 
	 * @param object     object to work with.
	 * @param fieldEnum  enum of field to modify
	 * @param fieldValue new value to set for the field
	 * @return the object with the changes
	 * @see #setFieldEnums(Object, Map)
	 */
	public static Object setFieldEnum(Object object, FieldEnum fieldEnum, Object fieldValue) {
		Map<FieldEnum, Object> fieldValues = new HashMap<FieldEnum, Object>();
		fieldValues.put(fieldEnum, fieldValue);
		return setFieldEnums(object, fieldValues);
	}

	/**
	 * Changes a fields in an object with calling a setter method.
	 * 
	 * @param object     object to work with.
	 * @param fieldEnum  enum of field to modify
	 * @param fieldValue new value to set for the field
	 * @return the object with the changes
	 */
	public static Object setFieldEnumWithSetter(Object object, TypedFieldEnum fieldEnum, Object fieldValue) {
		// Unlike setFieldNames, a null object is not accepted here.
		Method setter = getSetter(object.getClass(), fieldEnum);
		if (setter == null) {
			throw new IllegalArgumentException("No setter found in " + object.getClass() + " for field " + fieldEnum);
		}

		String fieldName = fieldEnum.getFieldName();

		try {
			// A setter with a primitive parameter rejects null with IllegalArgumentException.
			// Exceptions thrown by the setter itself arrive wrapped in InvocationTargetException.
			setter.invoke(object, fieldValue);
			return object;
		} catch (IllegalArgumentException e) {
			// field/object do not match
			throw toRuntimeException(fieldName, object, FIELD_OBJECT_MISMATCH, e);
		} catch (IllegalAccessException e) {
			// illegal access
			throw toRuntimeException(fieldName, object, ILLEGAL_ACCESS, e);
		} catch (InvocationTargetException e) {
			// setter threw an exception
			throw toRuntimeException(fieldName, object, INVOCATION_TARGET_EXCEPTION, e);
		}
	}

	/**
	 * Changes some fields in an object with calling setter methods.
	 * 
	 * @param object                    object to work with.
	 * @param fieldEnumsWithNewValues   Map with the field enums to modify (key) and
	 *                                  their new values (value)
	 * @return the object with the changes
	 * @see #setFieldEnumWithSetter(Object, TypedFieldEnum, Object)
	 */
	public static Object setFieldEnumsWithSetter(Object object, Map<? extends TypedFieldEnum, ? extends Object> fieldEnumsWithNewValues) {
		Object modifiedObject = object;
		for (Map.Entry<? extends TypedFieldEnum, ? extends Object> fieldEnumWithNewValue : fieldEnumsWithNewValues.entrySet()) {
			// Every call gets the original object, so the result is that same object, also for an
			// empty map.
			modifiedObject = setFieldEnumWithSetter(object, fieldEnumWithNewValue.getKey(), fieldEnumWithNewValue.getValue());
		}
		return modifiedObject;
	}

	/**
	 * Returns the public setter for the given field.
	 * First inspection with "set" + field name, second inspection with setter name starting with acronym (TM, PAT, CHP, ...) if first is not found.
	 */
	public static Method getSetter(Class<?> clazz, TypedFieldEnum field) {
		if (clazz == null) {
			throw new IllegalArgumentException(NO_CLASS_SPECIFIED);
		}
		if (field == null) {
			throw new IllegalArgumentException(NO_FIELD_SPECIFIED);
		}

		Class<?> fieldClass = null;

		// Generic types resolve to their raw class, e.g. List<String> to List.class, since
		// getMethod matches erased parameter types.
		if (field.getType() instanceof Class) {
			fieldClass = (Class<?>) field.getType();
		} else if (field.getType() instanceof ParameterizedType) {
			fieldClass = (Class<?>) ((ParameterizedType) field.getType()).getRawType();
		}
		// getMethod finds only public methods, inherited ones included, with exactly this
		// parameter type. The acronym-based name is tried only if the plain name finds nothing.
		Method method = getSetter(clazz, getSetterName(field), fieldClass);
		if (method == null) {
			method = getSetter(clazz, getSetterNameStartingWithAcronym(field), fieldClass);
		}
		return method;
	}

	public static Method getSetter(Class<?> clazz, TypedFieldEnum field, Class<?> type) {
		if (clazz == null) {
			throw new IllegalArgumentException(NO_CLASS_SPECIFIED);
		}
		if (field == null) {
			throw new IllegalArgumentException(NO_FIELD_SPECIFIED);
		}

		Method method = getSetter(clazz, getSetterName(field), type);
		if (method == null) {
			method = getSetter(clazz, getSetterNameStartingWithAcronym(field), type);
		}
		return method;
	}

	public static Method getSetterRegardlessOfType(Class<?> clazz, FieldEnum field) {
		if (clazz == null) {
			throw new IllegalArgumentException(NO_CLASS_SPECIFIED);
		}
		if (field == null) {
			throw new IllegalArgumentException(NO_FIELD_SPECIFIED);
		}

		Method setter = null;

		String setterName1 = getSetterName(field);
		String setterName2 = getSetterNameStartingWithAcronym(field);

		List<Class<?>> classesToCheck = ClassUtils.getAllSuperclasses(clazz);
		// The class itself is checked before its superclasses. Only classes in packages starting
		// with "ch.ipi." are searched.
		classesToCheck.add(0, clazz);
		for (Class<?> classToCheck : classesToCheck) {
			if (classToCheck.getPackage().getName().startsWith("ch.ipi.")) {
				Method[] allMethods = classToCheck.getDeclaredMethods();
				for (Method method : allMethods) {
					String methodName = method.getName();
					// Parameter types are ignored and non-public methods count. The break leaves
					// only the current class, so a match in a superclass replaces one found in a
					// subclass.
					if (methodName.startsWith("set") && (methodName.equals(setterName1) || methodName.equals(setterName2))) {
						setter = method;
						break;
					}
				}
			}
		}

		return setter;
	}

	private static Method getSetter(Class<?> clazz, String setterName, Class<?> type) {
		try {
			return clazz.getMethod(setterName, type);
		} catch (NoSuchMethodException e) {
			// no such method
			return null;
		} catch (SecurityException e) {
			// A security refusal is treated like a missing method.
			return null;
		}
	}

	/**
	 * Returns the name of a field setter.
	 * <p>
	 * The returned name is based on the field name, not on the field enum constant
	 * name.
	 * <p>
	 * The returned setter is not necessarily present in the class.
	 * 
	 * @param field FieldEnum
	 * @return the name of the setter
	 */
	public static String getSetterName(FieldEnum field) {
		if (null == field) {
			return null;
		}
		// Example: field name "regNum" gives "setRegNum".
		return ("set" + org.apache.commons.lang3.StringUtils.capitalize(field.getFieldName()));
	}

	/**
	 * Returns the name of a field setter whose field part starts with an acronym.
	 * <p>
	 * The returned setter is not necessarily present in the class.
	 * 
	 * @param field FieldEnum
	 * @return the name of the setter
	 */
	public static String getSetterNameStartingWithAcronym(FieldEnum field) {
		if (null == field) {
			return null;
		}
		return FieldGetter.getFieldStartingWithAcronym(field, "set");
	}

	private static RuntimeException toRuntimeException(String fieldName, Object object, String detail, Exception e) {
		// The message embeds the object's toString().
		return new RuntimeException("Can't access field '" + fieldName + "' in object " +	object + ": " + detail, e);
	}

	private static boolean isWrapperType(Class<?> clazz) {
		return WRAPPER_TYPES.containsKey(clazz.toString());
	}
}
