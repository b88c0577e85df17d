package ch.ipi.esv.util.reflection.clazz;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Utility methods related to constructors.
 */
public class Constructors
{
    private Constructors()
    {
        // private constructor
    }

    /**
     * Get the constructors of the given class.
     * 
     * @param clazz
     *            the class.
     * @return the list of constructors.
     */
    public static <T> List<Constructor<T>> getConstructors(Class<T> clazz)
    {
        Validate.notNull(clazz);
        // Only public constructors are returned. An interface yields an empty array and so an
        // empty list.
        Constructor<?>[] constructorArray = clazz.getConstructors();
        List<Constructor<T>> constructors = new ArrayList<>(constructorArray.length);
        for (Constructor<?> constructor : constructorArray)
        {
            // Class<T>.getConstructors is typed Constructor<?>[], but every constructor of clazz
            // builds a T, so this cast holds.
            @SuppressWarnings("unchecked")
            Constructor<T> castedConstructor = (Constructor<T>) constructor;
            constructors.add(castedConstructor);
        }
        return constructors;
    }

    /**
     * Get the constructors of the given class.
     * 
     * @param clazz
     *            the class.
     * @param ascendingNumberOfParameters
     *            if the constructors should be sorted by ascending number of parameters.
     * @return the list of constructors.
     */
    public static <T> List<Constructor<T>> getConstructors(Class<T> clazz, boolean ascendingNumberOfParameters)
    {
        // A new list is built on each call, so sorting it never touches what the class reports.
        List<Constructor<T>> constructors = getConstructors(clazz);
        ConstructorComparator comparator = new ConstructorComparator(ascendingNumberOfParameters);
        // Collections.sort is stable, so constructors with equal parameter counts stay in
        // getConstructors order, which is not specified.
        Collections.sort(constructors, comparator);
        return constructors;
    }
}
