/*
 * Finds an annotation on a reflective element, optionally climbing from a member to its declaring
 * class and from a class to its package, and caches the answers. Lookups pass through NORMALIZE,
 * which maps each element to one canonical equal instance, then through CACHE, which keeps one
 * inner cache per element keyed by annotation type and climb flag. Misses are cached as the NONE
 * sentinel and turned back into null on the way out. A cache timeout of zero or less bypasses both
 * caches.
 */
package ch.ipi.esv.util.type.annotation;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.computation.NoSideEffect;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Annotations
{
    private static final Logger LOG = LoggerFactory.getLogger(Annotations.class);

    private static final boolean VERBOSE = Tunables.getVerbose(Annotations.class, false);

    /**
     * Sentinel for a miss, since a Guava cache loader may not return null; it is a real annotation
     * taken from NoneHelper, and it must be built after LOG and VERBOSE because findAnnotation
     * reads them.
     */
    private static final Annotation NONE = findAnnotation(NoneHelper.class, NoSideEffect.class, false);

    /**
     * Defaults to 60 seconds; zero or less disables caching and leaves NORMALIZE null.
     */
    private static final long CACHE_TIMOUT_SECONDS = Tunables.getLong(Annotations.class, "cache_timeout_seconds", TimeUnit.MINUTES.toSeconds(1));
    /**
     * Identity loader: the first element seen becomes the stored value, so later equal but
     * distinct Method or Field objects map to that same instance. CACHE uses weak keys, which
     * Guava compares by identity, so without this step each fresh reflective object would get its
     * own inner cache.
     */
    private static final LoadingCache<AnnotatedElement, AnnotatedElement> NORMALIZE = CACHE_TIMOUT_SECONDS <= 0
                                                                              ? null
                                                                              : IPICaches
                                                                                     .builder()
                                                                                     .expireAfterAccess(CACHE_TIMOUT_SECONDS, TimeUnit.SECONDS)
                                                                                     .build(CacheLoader
                                                                                                .from(Functions.<AnnotatedElement> identity()));

    /**
     * An outer entry can go once its element is only weakly reachable; NORMALIZE holds the element
     * strongly until it stays unaccessed for the timeout.
     */
    private static final LoadingCache<AnnotatedElement, LoadingCache<Tuple2<Class<? extends Annotation>, Boolean>, Annotation>> CACHE = IPICaches
        .builder()
        .weakKeys()
        .build(new CacheLoader<AnnotatedElement, LoadingCache<Tuple2<Class<? extends Annotation>, Boolean>, Annotation>>()
        {
            @Override
            public LoadingCache<Tuple2<Class<? extends Annotation>, Boolean>, Annotation> load(final AnnotatedElement e) throws Exception
            {
                if (VERBOSE)
                    LOG
                        .debug("new cache for element: {}", e);
                // The inner loader keeps only a weak reference, so the inner cache stored as the
                // value does not hold its own key strongly and pin the outer entry.
                final WeakReference<AnnotatedElement> ref = new WeakReference<AnnotatedElement>(e);
                return IPICaches
                    .builder()
                    .build(new CacheLoader<Tuple2<Class<? extends Annotation>, Boolean>, Annotation>()
                    {
                        @Override
                        @SuppressWarnings ("ConstantConditions")
                        public Annotation load(Tuple2<Class<? extends Annotation>, Boolean> annotationAndClimb)
                        {
                            assert annotationAndClimb != null;
                            if (VERBOSE)
                                LOG
                                    .debug("lookup for: {}", annotationAndClimb);
                            Annotation found = findAnnotation(ref.get(), annotationAndClimb
                                .getFirst(), annotationAndClimb
                                                                  .getSecond());
                            return found == null
                                   ? NONE
                                   : found;
                        }
                    });
            }
        });

    private Annotations()
    {
    }

    /**
     * Pairs each element with its annotation, or with null when none is found.
     */
    @Nonnull
    @SuppressWarnings ("unchecked")
    public static <E extends AnnotatedElement, A extends Annotation> Function<E, Tuple2<E, A>> annotation(final Class<A> annotation, final boolean climbScope)
    {
        return new Function<E, Tuple2<E, A>>()
        {
            @Override
            public Tuple2<E, A> apply(E e)
            {
                assert e != null;
                return Tuples.pair(e, lookup(e, annotation, climbScope));
            }
        };
    }

    /**
     * Example: for a Method with no such annotation and climbScope true, the first lookup walks
     * method, class and package, caches NONE and returns null; later lookups for an equal Method
     * return null from the cache.
     */
    @SuppressWarnings ("unchecked")
    private static <E extends AnnotatedElement, A extends Annotation> A lookup(E e, Class<A> annotation, boolean climbScope)
    {
        if (CACHE_TIMOUT_SECONDS <= 0)
            return findAnnotation(e, annotation, climbScope);
        else
        {
            A a = (A) ((LoadingCache) CACHE
                .getUnchecked(NORMALIZE
                                  .getUnchecked(e)))
                .getUnchecked(Tuples.pair(annotation, climbScope));
            return a == NONE
                   ? null
                   : a;
        }
    }

    @CheckForNull
    public static <A extends Annotation> A findAnnotation(AnnotatedElement target, Class<A> annotation, boolean climbScope)
    {
        if (VERBOSE)
            LOG
                .debug("looking for {} on {} [climb={}]", new Object[] { annotation
                    .getName(), target, climbScope });
        // Uncached walk; each step asks the element only for directly present or inherited
        // annotations.
        A a = target
            .getAnnotation(annotation);
        if (a == null && climbScope)
        {
            AnnotatedElement enclosing = getEnclosingScope(target);
            return enclosing == null
                   ? null
                   : findAnnotation(enclosing, annotation, climbScope);
        }
        return a;
    }

    /**
     * A nested class climbs to its package, not its enclosing class; a Package or any other
     * element ends the climb with null, as does a class whose getPackage returns null.
     */
    @CheckForNull
    private static <E> AnnotatedElement getEnclosingScope(E target)
    {
        return target instanceof Member
               ? ((Member) target)
                   .getDeclaringClass()
               : target instanceof Class
                 ? ((Class) target)
                     .getPackage()
                 : null;
    }

    /**
     * Exists only to supply a real NoSideEffect instance for NONE.
     */
    @NoSideEffect
    private static final class NoneHelper
    {
    }
}
