package ch.ipi.esv.util.reflection.clazz;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Comparator;

/**
 * Orders constructors by parameter count only. Equal counts compare as 0, so a stable sort keeps
 * their original relative order.
 */
public class ConstructorComparator
    implements Comparator<Constructor<?>>, Serializable
{

    /**
     * Generated serialUID.
     */
    private static final long serialVersionUID = -55788120L;

    /**
     * The direction is fixed at construction and is part of the serialized state.
     */
    private boolean ascendingNumberOfParameters;

    public ConstructorComparator(boolean ascendingNumberOfParameters)
    {
        this.ascendingNumberOfParameters = ascendingNumberOfParameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */

    @Override
    public int compare(Constructor<?> o1, Constructor<?> o2)
    {
        int parameters1 = o1.getParameterTypes().length;
        int parameters2 = o2.getParameterTypes().length;

        // if both constructors have same number of parameters
        if (parameters1 == parameters2)
        {
            // don't care which one is first
            return 0;
        }
        // if we want ascending number of parameters
        if (ascendingNumberOfParameters)
        {
            if (parameters1 < parameters2)
            {
                // then less parameters first
                return -1;
            }
            // or more parameters first
            return 1;
        }

        // other case, if we want descending number of parameters
        if (parameters1 > parameters2)
        {
            // then more parameters first
            return -1;
        }
        // or less parameters first
        return 1;

    }
}
