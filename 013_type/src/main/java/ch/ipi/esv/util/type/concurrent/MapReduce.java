/*
 * Runs a map/reduce over a list on a new ForkJoinPool, created for each call and shut down
 * afterwards. MapReduceTask snapshots the items. While a chunk holds more than batch items, it
 * splits the chunk into forked parts and combines their partial results with rereduce. A chunk of
 * at most batch items is mapped lazily and handed to reduce. The public helpers only choose the
 * three functions: they discard results, sum as BigInteger, concatenate partial lists, or restore
 * item order after an index-tagged transform.
 */
package ch.ipi.esv.util.type.concurrent;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.collection.IPILists;
import ch.ipi.esv.util.type.collection.IPIRanges;
import ch.ipi.esv.util.type.tuple.Pair;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map-Reduce abstraction. A map function transforms an item of type {@code T} into something of type {@code M}.
 * Batches of mapped values are reduced into partial results of type {@code R}, which are then reduced again (rereduce)
 * into a single result of type {@code R}.
 * */
public class MapReduce {

    private static final Logger LOG = LoggerFactory.getLogger(MapReduce.class);

    private static final boolean VERBOSE = Tunables.getVerbose(MapReduce.class, false);

    /**
     * Sets the parallelism of each pool built by pool() and thereby steers the split factor in
     * MapReduceTask.compute.
     */
    private static final int MAP_REDUCE_PARALLELISM = Tunables.getInteger(MapReduce.class, "parallelism", Runtime.getRuntime().availableProcessors());

    /**
     * Used as rereduce when partial results are discarded. It returns null, so execute yields an
     * absent Optional.
     */
    private static final Function<Object, Void> IGNORE = Functions.constant(null);

    /**
     * The mapped list is a lazy Lists.transform view, so the mapper runs only when elements are
     * read. Walking the list is what makes onlyMap apply its mapper, inside the worker that owns
     * the batch.
     */
    private static final Function<List<?>, Void> CONSUME = new Function<List<?>, Void>() {
        @Override
        public Void apply(@Nullable List<?> mapped) {
            assert mapped != null;
            final Iterator<?> it = mapped.iterator();
            while (it.hasNext()) {
                it.next();
            }
            return null;
        }
    };

    /**
     * Serves as both reduce and rereduce: first over mapped numbers, then over partial BigInteger
     * sums. A BigDecimal with a fractional part makes toBigIntegerExact throw ArithmeticException.
     * Other types go through longValue, so a Double 2.7 adds 2. Nulls are skipped, and empty input
     * sums to zero.
     */
    private static final Function<Iterable<? extends Number>, BigInteger> BIGINTEGER_SUM = new Function<Iterable<? extends Number>, BigInteger>() {
        @Override
        public BigInteger apply(Iterable<? extends Number> summands) {
            assert summands != null;
            BigInteger sum = BigInteger.ZERO;
            for (final Number s : summands) {
                if (s instanceof BigDecimal) {
                    sum = sum.add(((BigDecimal)s).toBigIntegerExact());
                } else if (s instanceof BigInteger) {
                    sum = sum.add((BigInteger)s);
                } else if (s != null) {
                    sum = sum.add(BigInteger.valueOf(s.longValue()));
                }
            }
            return sum;
        }
    };

    private MapReduce() {
    }

    private static ForkJoinPool pool() {
        // Creates a new pool for each call; execute shuts it down in its finally block, even when
        // a task throws.
        return new ForkJoinPool(MAP_REDUCE_PARALLELISM);
    }

    private static <V, T extends ForkJoinTask<V>> Function<T, V> joiner() {
        return new Function<T, V>() {
            @Override
            public V apply(T task) {
                assert task != null;
                return task.join();
            }
        };
    }

    /**
     * Execute one map reduce scheme.
     * */
    @Nonnull
    public static <T, M, R> Optional<R> execute(Iterable<T> items, int batch, Function<? super T, M> map, Function<? super List<M>, R> reduce, Function<? super Iterable<R>, R> rereduce) {
        final ForkJoinPool pool = pool();
        try {
            // invoke blocks until the root task is done and rethrows an exception thrown by a
            // task. A null result from reduce or rereduce becomes Optional.absent().
            return Optional.fromNullable(pool.<R>invoke(MapReduceTask.create(items, batch, map, reduce, rereduce)));
        } finally {
            if (VERBOSE) {
                LOG.debug("pool: {}", pool);
            }
            pool.shutdown();
        }
    }

    public static <T> void onlyMap(Iterable<T> items, int batch, Function<? super T, ?> mapper) {
        // CONSUME forces each batch's lazy mapping, and IGNORE drops the partial results.
        execute(items, batch, mapper, CONSUME, IGNORE);
    }

    /**
     * Sophisticated transformation implemented as map/reduce.
     * The reduce function extracts (indexed) transformed partial results which are then ordered to reconstruct the combined result.
     * <br/><br/>
     * A nested class {@code IndexedCollector} is used as reduce function.
     * */
    @Nonnull
    public static <F, T> Iterable<T> transform(Iterable<F> items, int batch, final Function<? super F, T> transformer) {
        // The snapshot fixes the item order that the indices refer to.
        final List<F> snapshot = Lists.newArrayList(items);
        final List<Pair<Integer, F>> indexed = IPILists.zip(IPIRanges.contiguous(IPIRanges.range(snapshot.size())), snapshot);

        // Reduce calls run concurrently on worker threads, so each batch's values go into a
        // ConcurrentSkipListMap keyed by the batch's smallest index. The sorted keys restore item
        // order whatever order batches finish or are joined in. For example, batches starting at 6
        // and 0 are stored under 6 and 0 and read back from 0 first.
        class IndexedCollector implements Function<List<Pair<Integer, T>>, Void> {

            private final SortedMap<Integer, List<T>> collector = new ConcurrentSkipListMap<>();

            @Nonnull
            public Iterable<T> getCollectedValues() {
                // Copies the values present at call time and concatenates them lazily; it is
                // called only after execute has returned.
                return Iterables.concat(ImmutableList.copyOf(collector.values().iterator()));
            }

            @Override
            public Void apply(List<Pair<Integer, T>> segment) {
                assert segment != null;
                final int n = segment.size();
                if (n > 0) {
                    int minIndex = Integer.MAX_VALUE; // starts above any index, so the first index always replaces it
                    final List<T> snap = Lists.newArrayListWithCapacity(n);
                    for (final Pair<Integer, T> p : segment) {
                        final int idx = p.getFirst();
                        if (idx < minIndex) {
                            minIndex = idx;
                        }
                        snap.add(p.getSecond());
                    }
                    // Values keep their order within the batch, so the batch key alone places
                    // them.
                    collector.put(minIndex, snap);
                }
                return null;
            }
        }

        final IndexedCollector reducer = new IndexedCollector();
        // The mapper pairs each item's Pair.first index with transformer applied to its
        // Pair.second element. The Optional returned by execute is not used.
        execute(indexed, batch, Tuples.pairBuilder(Pair.<Integer>first(), Functions.compose(transformer, Pair.<F>second())), reducer, IGNORE);
        return reducer.getCollectedValues();
    }

    public static <T> BigInteger sum(Iterable<T> items, int batch, Function<? super T, ? extends Number> toInteger) {
        // get() cannot fail, because BIGINTEGER_SUM never returns null; an empty input yields
        // zero.
        return execute(items, batch, toInteger, BIGINTEGER_SUM, BIGINTEGER_SUM).get();
    }

    /**
     * Gathering collector function operation provides the map and join result.
     * */
    @Nonnull
    public static <F, T> Iterable<T> collect(Iterable<F> items, int batch, final Function<? super F, T> transformer) {
        // snapshotList copies each batch so that mapping happens in the workers, and collector
        // concatenates the copies. Neither function returns null, so get() succeeds.
        return execute(items, batch, transformer, MapReduce.<T>snapshotList(), MapReduce.<T>collector()).get();
    }

    private static <T> Function<List<T>, Iterable<T>> snapshotList() {
        return new Function<List<T>, Iterable<T>>() {
            @Override
            public Iterable<T> apply(List<T> items) {
                assert items != null;
                return Lists.newArrayList(items); // snapshot forces evaluation of the lazily mapped list
            }
        };
    }

    private static <T> Function<Iterable<Iterable<T>>, Iterable<T>> collector() {
        return new Function<Iterable<Iterable<T>>, Iterable<T>>() {
            @Override
            public Iterable<T> apply(Iterable<Iterable<T>> input) {
                assert input != null;
                return Iterables.concat(input);
            }
        };
    }

    /**
     * @param <T> type of items providing representation of work chunk
     * @param <M> type of map results
     * @param <R> type of result after reduce function
     */
    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "only local usage")
    protected static class MapReduceTask<T, M, R> extends RecursiveTask<R> {

        private static final long serialVersionUID = 1358082239L;

        private final int batch;

        private final List<T> items;

        private final Function<? super T, M> map;

        private final Function<? super List<M>, R> reduce;

        private final Function<? super Iterable<R>, R> rereduce;

        protected MapReduceTask(Iterable<T> items, int batch, Function<? super T, M> map, Function<? super List<M>, R> reduce, Function<? super Iterable<R>, R> rereduce) {
            // Items are copied so every subtask works on a fixed snapshot.
            Validate.isTrue(batch >= 1);
            this.items = ImmutableList.copyOf(items);
            this.batch = batch;
            this.map = map;
            this.reduce = reduce;
            this.rereduce = rereduce;
        }

        @Nonnull
        public static <T, M, R> MapReduceTask<T, M, R> create(Iterable<T> items, int batch, Function<? super T, M> map, Function<? super List<M>, R> reduce, Function<? super Iterable<R>, R> rereduce) {
            return new MapReduceTask<>(items, batch, map, reduce, rereduce);
        }

        @Nonnull
        protected MapReduceTask<T, M, R> create(List<T> subset) {
            return create(subset, batch, map, reduce, rereduce);
        }

        @Override
        protected R compute() {
            final int n = items.size();
            // map returns a lazy view, so the mapping happens as reduce reads it.
            if (n <= batch) {
                return reduce(map(items));
            } else {
                // getPool() is null when compute runs outside a ForkJoinPool; the task then splits
                // in two.
                final ForkJoinPool pool = getPool();
                if (pool != null) {
                    final int numWorkers = pool.getParallelism();
                    // Splits into one part per worker only when there are more than two workers
                    // and n lies between numWorkers and numWorkers * batch. With 4 workers and
                    // batch 10, n = 30 splits into 4 parts. n = 100 splits in 2, and each half
                    // decides again. With 2 workers the condition never holds.
                    if (2 < numWorkers && numWorkers <= n && n <= numWorkers * batch) {
                        return recurse(numWorkers);
                    } else {
                        return recurse(2);
                    }
                } else {
                    return recurse(2);
                }
            }
        }

        private R recurse(int splitFactor) {
            // forked tasks are joined in reverse order of forking
            final ImmutableList.Builder<ForkJoinTask<R>> forks = ImmutableList.builder();
            for (List<T> part : IPILists.split(items, splitFactor)) {
                forks.add(this.create(part).fork());
            }
            // Joining the most recently forked part first matches the worker's LIFO local queue,
            // so the current thread can often run that part itself instead of blocking.
            return rereduce(IPILists.transformOnce(forks.build().reverse(), MapReduce.<R, ForkJoinTask<R>>joiner()));
        }

        @Nonnull
        protected List<M> map(List<T> l) {
            // Lists.transform returns a view that applies map on each element access, so reading
            // it twice maps twice. This is why snapshotList copies it once.
            return Lists.transform(l, map);
        }

        @CheckForNull
        protected R reduce(List<M> mapped) {
            return reduce.apply(mapped);
        }

        @CheckForNull
        protected R rereduce(Iterable<R> intermediates) {
            return rereduce.apply(intermediates);
        }
    }
}
