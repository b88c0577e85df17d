package ch.ipi.esv.util.reflection;

import ch.ipi.esv.util.type.annotation.computation.Pure;

import com.google.common.base.Predicate;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

import javax.annotation.Nonnull;

/**
 * A predicate checking whether an {@link AnnotatedElement} has a given {@link Annotation}.
 */
public class HasAnnotation
        implements Predicate<AnnotatedElement>
{
    /**
     * if set the check must include annotations present on the parent type (methods
     * overriden in a subclass relevant)
     */
    private final boolean includeInherited;
    
    /**
     * The annotation class to check for.
     */
    private final Class<? extends Annotation> annotationClass;
    
    private HasAnnotation(Class<? extends Annotation> annotationClass, boolean includeInherited)
    {
        this.annotationClass = annotationClass;
        this.includeInherited = includeInherited;
    }
    
    @Pure
    @Nonnull
    public static HasAnnotation create(Class<? extends Annotation> annotationClass,
                                       boolean includeInherited)
    {
        return new HasAnnotation(annotationClass, includeInherited);
    }
    
    @Override
    public boolean apply(AnnotatedElement e)
    {
        // Callers must not pass null.
        assert e != null;
        
        // isAnnotationPresent also counts annotations a class inherits through @Inherited. The
        // other branch sees only annotations declared directly on the element.
        return includeInherited ? e.isAnnotationPresent(annotationClass)
                : hasRequired(e.getDeclaredAnnotations());
    }
    
    private boolean hasRequired(Annotation[] annotations)
    {
        for (Annotation annotation : annotations)
        {
            // Compares annotationType() rather than getClass(), because annotation instances are
            // usually proxies whose class is not the annotation interface.
            if (annotationClass.equals(annotation.annotationType()))
            {
                return true;
            }
        }
        
        return false;
    }
}
