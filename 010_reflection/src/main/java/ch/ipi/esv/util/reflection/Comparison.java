package ch.ipi.esv.util.reflection;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.type.enums.FieldEnum;

/**
 * Compares Object instances. Tries to compare implementations of {@linkplain Comparable}
 * interface. If the object arguments in {@code compare} methods are not implementors of
 * this interface runtime exception is thrown.
 */
public class Comparison
{
    /**
     * Means that lhs object in comparison operation is less than rhs.
     */
    public static final int LESS_THAN = -1;
    
    /**
     * Lhs and rhs argument objects in comparison operation are equal.
     */
    public static final int EQUAL_TO = 0;
    
    /**
     * Lhs object in comparison operation is greater than rhs.
     */
    public static final int GREATER_THAN = 1;
    
    private Comparison()
    {
    }
    
    /**
     * Compares objects by fields passed by parameters.
     *
     * @throws ClassCastException if received argument is not an implementor of {@linkplain
     * Comparable} interface.
     */
    public static int compare(Object lhs, Object rhs, FieldEnum... fields)
    {
        return compare(lhs, rhs, false, fields);
    }
    
    /**
     * Compares objects by fields passed by parameters.
     *
     * @throws ClassCastException if received argument is not an implementor of {@linkplain
     * Comparable} interface.
     */
    public static int compare(Object lhs, Object rhs, boolean nullObjectLessThan, FieldEnum... fields)
    {
        return compare(lhs, rhs, nullObjectLessThan, true, fields);
    }
    
    /**
     * Compares objects in relation of fields passed by parameters. If null object is
     * passed to compare in relation of description by parameter nullObjectLessThan the null
     * object is either smaller or greater than the other object.
     * 
     * @throws ClassCastException if received argument is not an implementor of
     * {@linkplain Comparable} interface.
     */
    public static int compare(Object lhs, Object rhs, boolean nullObjectLessThan, boolean useGetter,
                              FieldEnum... fields)
    {
        // A null top-level object is ordered by nullObjectLessThan alone, and no field is read.
        if (lhs == null || rhs == null)
        {
            return compare(lhs, rhs, nullObjectLessThan);
        }
        
        // With no fields given, two non-null objects compare as EQUAL_TO.
        int result = EQUAL_TO;
        
        for (FieldEnum field : fields)
        {
            Object lhsValue = null;
            Object rhsValue = null;
            
            if (useGetter)
            {
                lhsValue = FieldGetter.getFieldEnumWithGetter(lhs, field);
                rhsValue = FieldGetter.getFieldEnumWithGetter(rhs, field);
            }
            else
            {
                lhsValue = FieldGetter.getFieldEnum(lhs, field);
                rhsValue = FieldGetter.getFieldEnum(rhs, field);
            }
            
            // Fields are compared in the given order. The first non-equal field decides, as in a
            // lexicographic order.
            result = compare(lhsValue, rhsValue, nullObjectLessThan);
            
            if (result != EQUAL_TO)
            {
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Both null are equal. With nullObjectLessThan, null sorts before any value, otherwise after.
     * A non-null lhs must implement Comparable. Its compareTo result is passed on unchanged, so it
     * may be any int, not only -1, 0 or 1.
     */
    public static int compare(Object lhs, Object rhs, boolean nullObjectLessThan)
    {
        if (lhs != null && rhs != null)
        {
            @SuppressWarnings("unchecked")
            final Comparable<Object> comparison = (Comparable<Object>) lhs;
            
            return comparison.compareTo(rhs);
        }
        else if (lhs == null && rhs == null)
        {
            return EQUAL_TO;
        }
        else if (lhs == null)
        {
            return nullObjectLessThan ? LESS_THAN : GREATER_THAN;
        }
        
        return nullObjectLessThan ? GREATER_THAN : LESS_THAN;
    }
}
