package ch.ipi.esv.util.type.collection;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link java.util.List} backed by a Guava {@link LoadingCache}.
 * <p>
 * Instances made by {@link #create(int, LoadingCache)} use identity for {@link #equals(Object)} and
 * {@link #hashCode()}; instances made by {@link #createWithStandardEqualsAndHash(int, LoadingCache)} use the
 * element based semantics of {@link AbstractList}.
 * @see ImmutableList
 */
public class CacheList<T> extends AbstractList<T> implements RandomAccess {
	
	private static final Logger LOG = LoggerFactory.getLogger(CacheList.class);
	private final int size;
	/**
	 * When true, equals and hashCode use identity, so comparing or hashing this list never loads
	 * elements through the cache.
	 */
	private final boolean hashEqualsFix;
	private final LoadingCache<Integer, T> cache;
	
	private CacheList(boolean hashEqualsFix, @Nonnegative int size, LoadingCache<Integer, T> cache) {
		super();
		Validate.isTrue(size >= 0, "size must not be negative");
		this.size = size;
		this.cache = cache;
		this.hashEqualsFix = hashEqualsFix; 
	}

	@Nonnull
	public static <T> CacheList<T> create(@Nonnegative int size, LoadingCache<Integer, T> cache) {
		return new CacheList<>(true, size, cache);
	}

	@Nonnull
	public static <T> CacheList<T> createWithStandardEqualsAndHash(@Nonnegative int size, LoadingCache<Integer, T> cache) {
		return new CacheList<>(false, size, cache);
	}

	@Override
	public boolean equals(Object o) {
		if (hashEqualsFix) {
			return this == o;
		} else {
			return super.equals(o);
		}
	}
	
	@Override
	public int hashCode() {
		if (hashEqualsFix) {
			return System.identityHashCode(this);
		} else {
			return super.hashCode();
		}
	}

	@Override
	public String toString() {
		// Reports only size and cache statistics, because printing the elements would load every
		// one of them.
		return MoreObjects.toStringHelper(this).add("size", size).add("cache", cache.stats()).toString();
	}

	@Override
    public int size() {
        return size;
    }
    
    /**
     * Loads the elements of the given range using the given concurrency. 
     * Can be used to warm the cache. 
     * @param concurrency the number of threads used for loading
     * @param batchSize the number of elements loaded per batch
     * @param range the range of indices to load
     * @param executor the executor which is used to spawn the desired number of loaders
     * @throws IllegalArgumentException 
     *  if concurrency or batchSize are not positive, 
     *  if range is out of bounds
     */
    @Nonnull
    public ListenableFuture<List<Object>> load(@Nonnegative int concurrency, @Nonnegative int batchSize, 
    		IntegerRangeProcessing range, ListeningExecutorService executor) {
    	Validate.isTrue(concurrency > 0, "concurrency");
    	Validate.isTrue(batchSize > 0, "batchSize");
    	Validate.isTrue(IPIRanges.range(size).encloses(range.getTotal()), "range out of bounds");
    	
		// Nothing to load for an empty list, so no loader is started.
		if (size == 0) {
			return Futures.immediateFuture(ImmutableList.of());
		}

		int batches = range.createBatches(batchSize);
		// Never more loaders than batches: concurrency 8 with 3 batches starts 3 loaders. All of
		// them share one range processing and pull batches from it until none remain.
		int numLoaders = Math.min(concurrency, batches);
		List<ListenableFuture<?>> loaders = Lists.newLinkedList();
    	for (int i = 0; i < numLoaders; i++) {
    		loaders.add(executor.submit(new Preloader(this, range)));
    	}
    	
    	// Completes when every loader has finished; its elements are the loaders' run results, not
    	// the loaded values.
    	return Futures.allAsList(loaders);
    }

    @Nonnull
	public LoadingCache<Integer, T> getCache() {
		return cache;
	}

	@Override
    public T get(int index) {
    	// Checked first so an out-of-range index never reaches the cache loader; with size 0 every
    	// index throws.
    	rangeCheck(index);
    	return cache.getUnchecked(index);
    }
    
    private void rangeCheck(int index) {
    	if (index >= size || index < 0) {
    		throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
    	}
    }
	
	/**
	 * Creates a {@link CacheLoader} for using {@link LoadingCache#getAll(Iterable)} for batching.
	 */
	@Nonnull
	public static <T> CacheLoader<Integer, T> createLoader(final Function<Integer, Integer> idx2key, 
			final Function<? super Iterable<Integer>, ? extends List<T>> fetcher) {
		return new CacheLoader<Integer, T>() {
			@Override
			public T load(Integer idx) throws Exception {
				// A single index is fetched as a batch of one, and the fetcher's first result is
				// the value.
				return fetch(Collections.singletonList(idx)).get(0);
			}
	
			@Override
			public Map<Integer, T> loadAll(Iterable<? extends Integer> idxs) throws Exception {
				List<Integer> idx = ImmutableList.copyOf(idxs);
				// Pairs indices with fetched values by position, so the fetcher must return one
				// value per key in the same order.
				return IPIMaps.putAllPairs(Maps.<Integer, T>newHashMapWithExpectedSize(idx.size()), IPILists.zip(idx, fetch(idx)));
			}
			
			private List<T> fetch(List<Integer> idxs) {
				// Keys are derived from indices lazily as the fetcher reads them.
				return fetcher.apply(Lists.transform(idxs, idx2key));
			}
		};
	}

	@VisibleForTesting
	static class Preloader implements Runnable {
    	/**
    	 * Weak so that pending preloading does not keep the list reachable; loading stops once the
    	 * list has been collected.
    	 */
    	private final WeakReference<CacheList<?>> list;
    	private final IntegerRangeProcessing processing;

    	public Preloader(CacheList<?> list, IntegerRangeProcessing processing) {
			this.list = new WeakReference<>(list);
			this.processing = processing;
		}
    	
		@Override
		public void run() {
            for (Range<Integer> batch = nextBatch(); batch!=null; batch = nextBatch()) {
            	try {
					// Checking clears the interrupt flag.
					if (Thread.interrupted()) {
						LOG.debug("preloading cancelled via interrupt");
						break;
					}
					CacheList<?> l = list.get();
					if (l == null) {
						LOG.debug("preloading cancelled because no longer referenced");
						break;
					}
					load(l, batch);
				} catch (ExecutionException e) {
					LOG.info(String.format("preload failed for range %s", batch), e.getCause());
				}
            }
		}

        @CheckForNull
        private Range<Integer> nextBatch() {
			return processing.takeNextBatch();
		}

		private void load(CacheList<?> target, Range<Integer> batch) throws ExecutionException {
			// Requests the whole batch in one getAll call, e.g. a closed range from 0 to 99 asks
			// for 100 keys.
			target.cache.getAll(ContiguousSet.create(batch, DiscreteDomain.integers()));
			processing.reportDone(batch);
		}
    }
    	
}
