/*
 * Base type for business objects: it makes them Serializable, names the class where the inherited
 * reflective equality stops, and lets subclasses adapt a collection passed to a setter to the type
 * of its backing field. The conversion asks FieldGetter for the getter's type and the actual
 * field's type. It supports only a List getter over a Set field, copies the list into a sorted or
 * hashed set, and rejects any copy that lost elements.
 */
package ch.ipi.esv.util.bo.base;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.enums.FieldEnum;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Superclass of all business objects. Enforces java.io.Serializable and adds some basic functionality.
 *
 */
public abstract class BaseObject extends ReflectiveEqualityObject implements Serializable {

    private static final long serialVersionUID = 1176819304;

    /**
     * Hands BaseObject.class to ReflectiveEqualityObject as the stop class of its reflective
     * recursion.
     */
    @Override
    protected Class<?> getEqualityReflectionRecursionStop() {
        return BaseObject.class;
    }

    /**
     * Returns the value unchanged when it is null, when FieldGetter reports matching field and
     * getter types, or when either type cannot be resolved; otherwise it converts the value or
     * throws.
     */
    @CheckForNull
    protected <T> Collection<T> convertCollectionToFieldType(final FieldEnum fieldEnum, @Nullable final Collection<T> theValue) {

        Collection<T> result = theValue;

        if (!(theValue == null || FieldGetter.isSameTypeInFieldAndGetter(getClass(), fieldEnum))) {

            final Class<?> getterType = FieldGetter.getFieldType(getClass(), fieldEnum);
            final Class<?> fieldType = FieldGetter.getFieldTypeFromActualField(getClass(), fieldEnum);
            if (getterType != null && fieldType != null) {
                if (List.class.isAssignableFrom(getterType) && Set.class.isAssignableFrom(fieldType)) {
                    if (theValue instanceof List<?>) {
                        // Keep a sorted set if the field is declared or initialized as one
                        final Object fieldValue = FieldGetter.getFieldEnum(this, fieldEnum);
                        Set<T> newValue = null;
                        // A TreeSet keeps an ordering when the field is declared as a SortedSet or
                        // currently holds a TreeSet; any other Set field gets a HashSet.
                        if (SortedSet.class.isAssignableFrom(fieldType) || fieldValue instanceof TreeSet<?>) {
                            newValue = new TreeSet<>(theValue);
                        } else {
                            newValue = Sets.newHashSet(theValue);
                        }
                        // Duplicates collapse in the set, so the list [a, a, b] becomes a
                        // 2-element set against 3 source elements and is rejected.
                        ensureSameSize(fieldEnum, theValue, newValue);
                        result = newValue;
                    } else if (theValue instanceof Set<?>) {
                        result = (Set<T>)theValue;
                    } else {
                        throw new IllegalArgumentException("Type mismatch between value " + theValue + " and setter parameter " + getterType);
                    }
                } else {
                    // Any other combination, such as a Set getter over a List field, is rejected.
                    throw new IllegalArgumentException("Can only convert from List to Set, not from " + getterType + " to " + fieldType);
                }
            }
        }
        return result;
    }

    /**
     * Throws whenever the set dropped elements, with both sizes and both element lists in the
     * message.
     */
    private void ensureSameSize(final FieldEnum fieldEnum, final Collection<?> oldItems, final Set<?> newItems) {
        if (newItems.size() != oldItems.size()) {
            final StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Field ");
            errorMessage.append(fieldEnum.getFieldName());
            errorMessage.append(" in ");
            errorMessage.append(getClass().getName());
            errorMessage.append(": Size mismatch between source List value (");
            errorMessage.append(oldItems.size());
            errorMessage.append(" elements) and target Set value (");
            errorMessage.append(newItems.size());
            errorMessage.append(" elements): ");
            errorMessage.append(StringUtils.join(oldItems, ", "));
            errorMessage.append(" vs. ");
            errorMessage.append(StringUtils.join(newItems, ", "));
            throw new IllegalArgumentException(errorMessage.toString());
        }
    }

}
