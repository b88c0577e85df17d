/*
 * Builds Guava caches with a shared concurrency level and attaches a removal listener that logs
 * cache statistics every so many removals. `computer` wraps a function in a loading cache built
 * from `builder()`. `statsOnRemoval` turns on stats recording and registers a `StatsOnRemoval` on
 * the caller's builder, which the caller then builds. The listener stays silent until `setCache`
 * hands it the built cache, so that call must follow the build.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache utilities.
 *
 */
public class IPICaches {
    private static final Logger LOG = LoggerFactory.getLogger(IPICaches.class);
    private static final int MAX_CONCURRENCY = 16;
    /**
     * Half the available processors, clamped to the range 2..16, unless the tunable overrides it:
     * 1 processor gives max(2, 0) = 2, 8 gives 4, and 64 gives 16.
     */
    private static final int CACHE_CONCURRENCY_DEFAULT = Tunables.getInteger(IPICaches.class, "cache_concurrency_default", Math.min(MAX_CONCURRENCY, Math.max(2, Runtime.getRuntime().availableProcessors() / 2)));


    private IPICaches() {
    }


    /**
     * Creates a {@code concurrencyLevel}d builder.
     *
     * @return
     */
    @Nonnull
    public static CacheBuilder<Object, Object> builder() {
        return CacheBuilder.newBuilder().concurrencyLevel(CACHE_CONCURRENCY_DEFAULT);
    }

    /**
     * Creates a loading cache that computes its values with the given function.
     *
     * @param <K>
     * @param <V>
     * @param weakKeys
     * @param computer
     * @return
     */
    @Nonnull
    public static <K, V> LoadingCache<K, V> computer(boolean weakKeys, Function<K, V> computer) {
        final CacheLoader<K, V> l = CacheLoader.from(computer);
        final CacheBuilder<Object, Object> builder = builder();
        // With weak keys, Guava compares keys by identity and lets entries go once their key is
        // only weakly reachable.
        return (weakKeys)
                ? builder.weakKeys().build(l)
                : builder.build(l);
    }


    @Nonnull
    public static <K, V> StatsOnRemoval statsOnRemoval(CacheBuilder<K, V> builder, int skips) {
        final StatsOnRemoval listener = new StatsOnRemoval(skips);
        // Without recordStats the listener's stats snapshots would stay at zero.
        final CacheBuilder<K, V> b =  builder.recordStats().removalListener(listener);
        // CacheBuilder setters return the same builder, so the listener is installed on the
        // instance the caller goes on to build.
        assert b == builder;
        return listener;
    }

    @Nonnull
    public static <K, V> StatsOnRemoval statsOnRemoval(CacheBuilder<K, V> builder, String tag, int skips) {
        final StatsOnRemoval listener = new StatsOnRemoval(tag, skips);
        final CacheBuilder<K, V> b = builder.recordStats().removalListener(listener);
        assert b == builder;
        return listener;
    }


    ////////////////////////////////////////////////////////////////////////////


    public static class StatsOnRemoval implements RemovalListener<Object, Object>, Serializable {
        private static final long serialVersionUID = -493865479L;
        private static final boolean COUNT_CAUSES = Tunables.getBoolean(StatsOnRemoval.class, "count_causes", false);
        @CheckForNull
        private final String tag;
        private final int skips;
        /**
         * Left empty unless causes are counted; when counting, every RemovalCause gets a counter,
         * so the lookup in onRemoval always finds one.
         */
        private final Map<RemovalCause,AtomicLong> countsByCause;
        private volatile int count;
        /**
         * Volatile because setCache runs after the build, possibly on another thread than the
         * removals.
         */
        private volatile Cache<?,?> cache;

        public StatsOnRemoval(@Nonnegative int skips) {
            this(null, skips);
        }

        public StatsOnRemoval(@Nullable String tag, int skips) {
            // A negative skip count is rejected with an IllegalArgumentException.
            Validate.isTrue(skips >= 0);
            this.skips = skips;
            this.tag = tag;
            final ImmutableMap.Builder<RemovalCause,AtomicLong> m = ImmutableMap.builder();
            if (COUNT_CAUSES) {
                for (RemovalCause cause : RemovalCause.values()) {
                    m.put(cause, new AtomicLong());
                }
            }
            this.countsByCause = m.build();
        }

        public void setCache(Cache<?, ?> cache) {
            this.cache = cache;
        }

        @Override
        public synchronized void onRemoval(RemovalNotification<Object, Object> notification) {
            final Cache<?,?> c = cache;
            // Removals before setCache are neither counted nor logged.
            if (c == null) { return; }
            if (COUNT_CAUSES) {
                countsByCause.get(notification.getCause()).incrementAndGet();
            }
            // emit stats on the first removal, then once every skips + 1 removals
            int cnt = count;
            // Worked trace for skips = 2: the first removal logs and sets count to 1, the second
            // drops it to 0, and the third logs again, so logging recurs every second removal.
            // With skips 0 or 1, every removal logs. Method synchronization keeps this
            // read-modify-write of count atomic.
            if (cnt < 1) { cnt = skips; emitStats(c.stats()); }
            count = cnt - 1;
        }

        /**
         * Logs at debug level; the cause map prints empty when cause counting is off. Subclasses
         * may override this to route the stats elsewhere.
         */
        protected void emitStats(CacheStats stats) {
            if (tag == null) {
                LOG.debug("{} {}", stats, countsByCause);
            } else {
                LOG.debug("[{}] {} {}", tag, stats, countsByCause);
            }
        }

    }

}
