package ch.ipi.esv.util.reflection.clazz;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.ClassUtils;

/**
 * Utility methods for interfaces.
 */
public class Interfaces
{
    private Interfaces()
    {
        // private constructor
    }

    /**
     * Keeps only values equal to the maximum, computed once when the predicate is built. max
     * throws on an empty iterable, but this is only called with two or more values.
     */
    private static final Predicate<Integer> getFilterForMax(final Iterable<Integer> values)
    {
        return new Predicate<Integer>() {

            private Integer max = Ordering.natural().max(values);

            @Override
            @SuppressWarnings("hiding")
            public boolean apply(Integer input)
            {
                assert input != null;
                // equals rather than ==, since boxed Integers are only shared for small cached
                // values.
                return max.equals(input);
            }
        };
    }

    /**
     * Find the most specific interface of the given class that implements the given interface. If no most specific
     * interface can be found, null is returned.
     * 
     * @param clazz
     *            the clazz.
     * @param type
     *            the interface type.
     * @return the class representing the interface type, or null if no most specific interface type can be found.
     */
    @CheckForNull
    public static Class<?> getMostSpecificInterface(Class<?> clazz, Class<?> type)
    {
        // getAllInterfaces covers interfaces of superclasses and superinterfaces too.
        return filterMostSpecificInterface(ClassUtils.getAllInterfaces(clazz), type);
    }

    @CheckForNull
    private static Class<?> filterMostSpecificInterface(List<Class<?>> interfaces, Class<?> type)
    {
        // subtypeOf also accepts type itself when clazz implements it directly.
        List<Class<?>> interfacesForType = Lists.newArrayList(Iterables.filter(interfaces,
                Predicates.subtypeOf(type)));
        int numInterfacesForType = interfacesForType.size();
        if (numInterfacesForType == 0)
        {
            return null;
        }
        if (numInterfacesForType == 1)
        {
            return interfacesForType.get(0);
        }

        // there is more than one interface implementing this
        Map<Class<?>, Integer> interfacesSizePerInterface = Maps.newHashMap();
        for (Class<?> interfaceForType : interfacesForType)
        {
            // The number of superinterfaces serves as the specificity measure. Example: A extends
            // B extends type gives A 2 and B 1, so A wins.
            interfacesSizePerInterface.put(interfaceForType, ClassUtils.getAllInterfaces(interfaceForType).size());
        }

        // filter for the interfaces with the highest number of interfaces
        Map<Class<?>, Integer> interfaceWithMaxNumberOfInterfaces = Maps.filterValues(interfacesSizePerInterface,
                getFilterForMax(interfacesSizePerInterface.values()));

        // if the interface with most interfaces returns only a single element, we found the most specific interface
        if (interfaceWithMaxNumberOfInterfaces.size() == 1)
        {
            // Exactly one key remains here.
            return interfaceWithMaxNumberOfInterfaces.keySet().iterator().next();
        }

        // if there are multiple high ranking interfaces, we cannot find the most specific interface
        return null;
    }
}
