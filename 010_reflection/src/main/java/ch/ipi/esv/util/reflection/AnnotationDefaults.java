package ch.ipi.esv.util.reflection;

import com.google.common.collect.ImmutableMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Annotation default value instantiation.
 */
public class AnnotationDefaults implements InvocationHandler
{
    /**
     * Returns annotation with default values.
     *
     * @param <A> Annotation class.
     * @param annotation Annotation class.
     * @return Annotation instance.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Annotation> A of(Class<A> annotation)
    {
        // The proxy answers every element call with that element's declared default, so elements
        // that declare no default return null.
        return (A) Proxy.newProxyInstance(annotation.getClassLoader(),
                                          new Class<?>[] { annotation },
                                          new AnnotationDefaults());
    }
    
    /**
     * Returns all the default values of an annotation.
     *
     * @param <A> Annotation class.
     * @param annotation Annotation class.
     * @return Map of element names to their default values.
     */
    public static <A extends Annotation> Map<String, Object> getDefaults(Class<A> annotation)
    {
        // An empty element list selects every element of the annotation.
        return getDefaults(annotation, new String[0]);
    }
    
    /**
     * Returns default value for the chosen annotation element.
     *
     * @param <A> Annotation class.
     * @param annotation Annotation class.
     * @param element Chosen annotation element.
     * @return Default value.
     */
    public static <A extends Annotation> Object getDefault(Class<A> annotation, String element)
    {
        // Only the named element is read. This yields null when the name is not an element or the
        // element has no default.
        return getDefaults(annotation, element).get(element);
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Every call goes here, including toString, hashCode and equals. getDefaultValue gives
        // null for elements without a default and for non-element methods.
        return method.getDefaultValue();
    }
    
    private static <A extends Annotation> Map<String, Object> getDefaults(Class<A> annotation,
                                                                          String... elements)
    {
        // A null or empty element list means all elements.
        final boolean all = elements == null || elements.length == 0;
        final Set<String> elems = (all ? null : toSet(elements));
        
        final ImmutableMap.Builder<String, Object> defaults = ImmutableMap.builder();
        final A instance = of(annotation);
        
        for (Method property : annotation.getDeclaredMethods())
        {
            if (all || elems.contains(property.getName()))
            {
                try
                {
                    final Object value = property.invoke(instance);
                    // ImmutableMap.Builder rejects null values, so elements without a default are
                    // left out of the map.
                    if (value != null)
                    {
                        defaults.put(property.getName(), value);
                    }
                }
                catch (IllegalArgumentException exc)
                {
                    throw new RuntimeException(exc);
                }
                catch (IllegalAccessException exc)
                {
                    throw new RuntimeException(exc);
                }
                catch (InvocationTargetException exc)
                {
                    throw new RuntimeException(exc);
                }
            }
        }
        
        return defaults.build();
    }
    
    private static Set<String> toSet(String[] strings)
    {
        final Set<String> stringSet = new HashSet<String>();
        
        if (strings != null)
        {
            for (String string : strings)
            {
                stringSet.add(string);
            }
        }
        
        return stringSet;
    }
}
