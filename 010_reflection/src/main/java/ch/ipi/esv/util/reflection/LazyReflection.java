package ch.ipi.esv.util.reflection;

import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.annotation.computation.Pure;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * Reflection views built from Guava iterables. The non-public variants walk the superclass chain
 * only when iterated and walk it again on every iteration.
 */
public class LazyReflection
{
    @Pure
    private static final Function<Class<?>, Iterable<Method>> PUBLIC_METHODS =
            new Function<Class<?>, Iterable<Method>>()
            {
                @Override
                public Iterable<Method> apply(Class<?> clazz)
                {
                    assert clazz != null;
                    
                    // getMethods already includes public methods inherited from superclasses and
                    // interfaces, so no chain walk is needed.
                    return Arrays.asList(clazz.getMethods());
                }
            };
    
    @Pure
    private static final Function<Class<?>, Iterable<Method>> DECLARED_METHODS =
            new Function<Class<?>, Iterable<Method>>()
            {
                @Override
                public Iterable<Method> apply(Class<?> clazz)
                {
                    assert clazz != null;
                    
                    // getDeclaredMethods covers every access level but only this one class.
                    // Interfaces are never walked, so their methods are not included.
                    return Arrays.asList(clazz.getDeclaredMethods());
                }
            };

    @Pure
    private static final Function<Class<?>, Iterable<Field>> PUBLIC_FIELDS =
            new Function<Class<?>, Iterable<Field>>()
            {
                @Override
                public Iterable<Field> apply(Class<?> clazz)
                {
                    assert clazz != null;
                    
                    return Arrays.asList(clazz.getFields());
                }
            };
    
    @Pure
    private static final Function<Class<?>, Iterable<Field>> DECLARED_FIELDS =
            new Function<Class<?>, Iterable<Field>>()
            {
                @Override
                public Iterable<Field> apply(Class<?> clazz)
                {
                    assert clazz != null;
                    
                    return Arrays.asList(clazz.getDeclaredFields());
                }
            };
    
    private LazyReflection()
    {
    }
    
    /**
     * Lazily builds chain of classes starting from clazz and following its superclasses.
     *
     * @param clazz class to start the chain with
     * @return {@code clazz} and its ancestor classes
     */
    @Lazy
    public static <T> Iterable<Class<? super T>> getClassChain(Class<T> clazz)
    {
        // Each iteration starts again from clazz, so the result can be iterated more than once.
        return ClassChain.of(clazz);
    }
    
    /**
     * Lazily finds methods of clazz and all of its parents.
     *
     * @param clazz class to find methods for
     * @param publicOnly true to fetch only public methods
     * @return all matching methods
     */
    @Lazy
    public static Iterable<Method> getMethods(Class<?> clazz, boolean publicOnly)
    {
        // The publicOnly branch is an eager list. The other branch lists an overridden method once
        // per declaring class.
        return publicOnly ? PUBLIC_METHODS.apply(clazz)
                          : Iterables.concat(Iterables.transform(getClassChain(clazz), DECLARED_METHODS));
    }
    
    /**
     * Lazily finds methods of class clazz and parents of clazz that carry the given
     * annotationClazz annotation.
     *
     * @param clazz class to find methods for
     * @param publicOnly true to fetch only public methods
     * @param annotationClazz class of the methods' annotation
     * @return all matching methods
     */
    @Lazy
    public static Iterable<Method> getAnnotatedMethods(Class<?> clazz, boolean publicOnly,
                                                       Class<? extends Annotation> annotationClazz)
    {
        // Uses isAnnotationPresent, which for methods sees only the annotations on that Method
        // object.
        return Iterables.filter(getMethods(clazz, publicOnly), HasAnnotation.create(annotationClazz, true));
    }
    
    /**
     * Lazily finds fields declared in clazz and its parents.
     *
     * @param clazz class to find fields for
     * @param publicOnly true to fetch only public fields
     * @return all matching fields
     */
    @Lazy
    public static Iterable<Field> getFields(Class<?> clazz, boolean publicOnly)
    {
        // getFields also returns public fields of superinterfaces. The declared walk follows
        // superclasses only and skips them.
        return publicOnly ? PUBLIC_FIELDS.apply(clazz)
                          : Iterables.concat(Iterables.transform(getClassChain(clazz), DECLARED_FIELDS));
    }
    
    /**
     * Lazily finds fields of class clazz and parents of clazz that carry the given
     * annotationClazz annotation.
     *
     * @param clazz class to find fields for
     * @param publicOnly true to fetch only public fields
     * @param annotationClazz class of the fields' annotation
     * @return all matching fields
     */
    @Lazy
    public static Iterable<Field> getAnnotatedFields(Class<?> clazz, boolean publicOnly,
                                                     Class<? extends Annotation> annotationClazz)
    {
        return Iterables.filter(getFields(clazz, publicOnly), HasAnnotation.create(annotationClazz, true));
    }
    
    private static class ClassChain<T> implements Iterable<Class<? super T>>
    {
        private final Class<T> root;
        
        private ClassChain(Class<T> root)
        {
            this.root = root;
        }
        
        public static <T> ClassChain<T> of(Class<T> start)
        {
            return new ClassChain<T>(start);
        }
        
        @Override
        public Iterator<Class<? super T>> iterator()
        {
            return ClassChainIterator.of(root);
        }
    }
    
    /**
     * Starting from an interface, Object or a primitive gives a chain of just that type, because
     * its superclass is null.
     */
    private static class ClassChainIterator<T> implements Iterator<Class<? super T>>
    {
        @Nullable
        private Class<? super T> next;
        
        private ClassChainIterator(Class<T> start)
        {
            this.next = start;
        }
        
        public static <T> ClassChainIterator<T> of(Class<T> start)
        {
            return new ClassChainIterator<T>(start);
        }
        
        @Override
        public boolean hasNext()
        {
            return next != null;
        }
        
        @Override
        public Class<? super T> next()
        {
            final Class<? super T> n = next;
            
            if (n == null)
            {
                // The Iterator contract requires this once the chain is exhausted.
                throw new NoSuchElementException();
            }
            
            // becomes null once the top of the hierarchy is passed
            this.next = n.getSuperclass();
            return n;
        }
        
        @Override
        public void remove()
        {
            // The chain is read-only.
            throw new UnsupportedOperationException("Can't remove method from class");
        }
    }
}
