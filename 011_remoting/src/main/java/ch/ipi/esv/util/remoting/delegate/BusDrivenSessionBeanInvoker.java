package ch.ipi.esv.util.remoting.delegate;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.remoting.lookup.SessionBeanLookup;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.delegate.ServiceRequest;
import ch.ipi.esv.util.type.delegate.TryAgainSolicitation;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event bus subscriber that delegates {@link ch.ipi.esv.util.type.delegate.ServiceRequest}s.
 * <p/>
 * This implementation knows about two kinds of services: stateless and stateful. If a request does not map to one of
 * these service sets, it does not take any action.
 * <p/>
 * For stateless services, it uses the configured {@link ch.ipi.esv.util.remoting.lookup.SessionBeanLookup} instance to
 * look up a service.
 * <p/>
 * For stateful services, it maintains a map of services for each request class, lazily looking up the service if
 * required. When a {@link ch.ipi.esv.util.type.delegate.TryAgainSolicitation} is received, it considers the service
 * to be dead, dismisses it, and retries the request with another service instance.
 */
public class BusDrivenSessionBeanInvoker extends ReflectiveEqualityObject {
    /**
     * The name for the set of all stateless session beans known.
     */
    public static final String STATELESS_BEANS = "statelessBeans";
    /**
     * The name for the set of all stateful session beans known.
     */
    public static final String STATEFUL_BEANS = "statefulBeans";
    private static final Logger LOG = LoggerFactory.getLogger(BusDrivenSessionBeanInvoker.class);
    private static final boolean VERBOSE = Tunables.getVerbose(BusDrivenSessionBeanInvoker.class, true);
    /**
     * The tunable maximum number of attempts per request.
     */
    private static final int MAX_RETRIES = Tunables.getInteger(BusDrivenSessionBeanInvoker.class, "max_retries", 3);
    private final SessionBeanLookup lookup;
    private final Set<Class<?>> stateless, stateful;
    private final LoadingCache<Class<?>, Object> activeByClass;

    /**
     * Main constructor for the class.
     *
     * @param lookup The (non-null) lookup implementation for beans of this class.
     */
    @Inject
    public BusDrivenSessionBeanInvoker(final SessionBeanLookup lookup, @Named(STATELESS_BEANS) final Set<Class<?>> stateless,
                                       @Named(STATEFUL_BEANS) final Set<Class<?>> stateful) {
        this.lookup = lookup;
        // Immutable copies, so later changes to the injected sets have no effect.
        this.stateless = ImmutableSet.copyOf(stateless);
        this.stateful = ImmutableSet.copyOf(stateful);
        // One stateful bean per service class, shared by all requests for that class. A miss loads
        // it via lookup.stateful.
        this.activeByClass = IPICaches.builder().build(statfulLookup(lookup));
    }

    private static CacheLoader<Class<?>, Object> statfulLookup(final SessionBeanLookup lookup) {
        return new CacheLoader<Class<?>, Object>() {
            @Override
            public Object load(final Class<?> key) throws Exception {
                return lookup.stateful(key);
            }
        };
    }

    /**
     * Process a ServiceRequest.
     *
     * @param req the ServiceRequest message to act on.
     * @see BusDrivenSessionBeanInvoker
     */
    @Subscribe
    public void handleRequest(final ServiceRequest req) {
        handleRequest(req, 1, null);
    }

    /**
     * Recursive retry. attempt starts at 1, and lastCause carries the cause from the previous
     * attempt.
     */
    private void handleRequest(final ServiceRequest req, int attempt, @Nullable final Throwable lastCause) {
        if (attempt > MAX_RETRIES) {
            LOG.debug("number of retries exceeded, giving up");
            // When attempts run out, the request gets the last cause. A generic exception is used
            // only if no attempt supplied one.
            req.setException(lastCause == null
                    ? new RuntimeException("number of retries exceeded")
                    : lastCause);
            return;
        }

        if (attempt != 1) {
            LOG.debug("try #{}", attempt);
        }

        // Null when the service is in neither set or the lookup failed. The request is then left
        // as is and no retry follows.
        Object bean = lookupBean(req);

        if (bean != null) {
            if (VERBOSE) {
                LOG.debug("delegate to {}", bean);
            }
            try {
                req.delegate(bean);
            } catch (TryAgainSolicitation e) {
                final Throwable cause = e.getCause();
                LOG.debug("got TryAgainSolicitation, dismiss this instance and retry.\ncause: {}",
                        cause == null ? null : cause.getMessage());
                // Only the failed instance is evicted. If another thread already replaced it, the
                // newer bean stays. Stateless beans are never cached, so this returns false for
                // them.
                final boolean dismissed = compareAndRemove(req.getService(), bean);
                if (!dismissed) LOG.debug("instance is already dismissed");
                // Earlier causes are attached as suppressed, so the final exception carries the
                // history of the attempts.
                if (cause != null && lastCause != null) {
                    cause.addSuppressed(lastCause);
                }
                handleRequest(req, attempt + 1, cause);
            }
        }
    }

    /**
     * Synchronized so the check and the invalidate are atomic against other removals. The
     * comparison is by identity. A null toRemove matches only an empty slot.
     */
    private synchronized boolean compareAndRemove(final Class<?> svc, @Nullable final Object toRemove) {
        final boolean stillTheSame = toRemove == activeByClass.getIfPresent(svc);
        if (stillTheSame) {
            activeByClass.invalidate(svc);
        }
        return stillTheSame;
    }

    /**
     * Removes a stateful session bean instance of the specified service class.
     * <p/>
     * If a stateful bean of the specified service class was found, it is removed. If the bean was found but not
     * removed, {@code null} is returned.
     *
     * @param svc the class of the service the stateful session bean should be removed.
     * @return the removed instance or {@code null}, if the instance could not be found or was not removed.
     */
    @CheckForNull
    public Object removeStateful(final Class<?> svc) {
        // When nothing is cached, bean is null and the compare succeeds trivially, so null is
        // returned.
        final Object bean = activeByClass.getIfPresent(svc);
        return compareAndRemove(svc, bean) ? bean : null;
    }

    @CheckForNull
    private Object lookupBean(final ServiceRequest req) {
        try {
            final Class<?> svc = req.getService();
            if (stateless.contains(svc)) {
                return lookup.stateless(svc);
            } else if (stateful.contains(svc)) {
                return activeByClass.get(svc);
            }
        } catch (ExecutionException | UncheckedExecutionException e) {
            req.setException(e.getCause());
        } catch (RuntimeException e) {
            req.setException(e);
        }
        // Reached for unknown services and after a failed lookup.
        if (VERBOSE) {
            LOG.debug("no bean for {}", req);
        }
        return null;
    }
}
