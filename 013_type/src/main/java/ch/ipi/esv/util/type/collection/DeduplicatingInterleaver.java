package ch.ipi.esv.util.type.collection;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * Interleaves several sources and drops every item for which shouldEmit returns false. Sources
 * found empty are removed and passed to drained().
 */
public abstract class DeduplicatingInterleaver<T> implements Iterable<T> {
    
    private final List<Iterator<? extends T>> sources = Lists.newLinkedList();

    /**
     * Adds new elements to be interleaved.
     * @return this
     */
    public synchronized DeduplicatingInterleaver<T> add(Iterable<? extends T> itemSource) {
        return add(itemSource.iterator());
    }

    /**
     * Adds new elements to be interleaved; sources without elements are ignored.
     * @return this
     */
    public synchronized DeduplicatingInterleaver<T> add(Iterator<? extends T> itemSource) {
        // Empty sources are never stored, so each stored source had an element when it was added.
        if(itemSource.hasNext()) {
            sources.add(itemSource);
        }
        return this;
    }
    
    public synchronized int getNonDrainedSourceCount() {
        // Removes sources that have run dry, so the count covers only sources with elements left.
        checkAllNonDry();
        return sources.size();
    }
    
    protected void drained(Iterator<? extends T> source) {
        // hook
    }
    
    private void checkAllNonDry() {
        Iterator<Iterator<? extends T>> srcs = sources.iterator();
        while(srcs.hasNext()) {
            checkNonDry(srcs, srcs.next());
        }
    }
    
    private boolean checkNonDry(Iterator<?> srcs, Iterator<? extends T> src) {
        boolean wet = src.hasNext();
        if(!wet) {
            srcs.remove();
            drained(src);
        }
        return wet;
    }
    
    @Override
    public synchronized Iterator<T> iterator() {
        return iterator(1);
    }
    
    /**
     * Creates an iterator which first takes {@code stride} elements per current source at once
     * and then continues with a further iterator of this interleaver.
     * @param stride the number of elements taken per source at once
     * @return overall iterator
     */
    @Nonnull
    public synchronized Iterator<T> iterator(int stride) {
        int numSrc = sources.size();
        // Takes stride elements per current source first. Only after those are used up does the
        // second part ask this interleaver for a fresh iterator, which repeats with the sources
        // then left.
        return numSrc == 0 
                ? Collections.<T>emptyIterator()
                : Iterables.concat(take(stride * numSrc), this).iterator();
    }
    
    /**
     * Takes up to count elements from the underlying iterators, 
     * fewer elements if all sources are drained.
     * @return taken items
     */
    @Nonnull 
    public synchronized List<T> take(int count) {
        Validate.isTrue(count > 0, "take count must be positive");

        List<T> result = Lists.newArrayListWithCapacity(count);
        // Repeats passes over the sources until count items are emitted or every source is
        // drained.
        while(true) {
            int numSrc = sources.size();
            if(numSrc == 0) {
                return result;
            }
            int remaining = count - result.size();
            // Splits what is still needed evenly, at least one per source: 10 wanted from 3
            // sources takes up to 3 from each in this pass.
            int itemsPerSrc = Math.max(1, remaining / numSrc);
            Iterator<Iterator<? extends T>> srcs = sources.iterator();
            while(srcs.hasNext()) {
                Iterator<? extends T> src = srcs.next();
                // Only sources with a next element get here, and the limit is at least 1, so the
                // first head.next() always has an element.
                if(checkNonDry(srcs, src)) {
                    Iterator<? extends T> head = Iterators.limit(src, itemsPerSrc);
                    do {
                        T next = head.next();
                        if(shouldEmit(next)) {
                            result.add(next);
                            // Only emitted items count; rejected items make the outer loop take
                            // more passes.
                            remaining -= 1;
                        }
                        if(remaining < 1) {
                            return result;
                        }
                    } while(head.hasNext());
                }
            }
        }
    }
    
    protected abstract boolean shouldEmit(T item);
    
    public static <T extends Comparable<T>> DeduplicatingInterleaver<T> withSorting() {
        return new PredicateInterleaver<>(IPIPredicates.<T>concurrentNotSeen());
    }
    
    public static <T> DeduplicatingInterleaver<T> withHashing() {
        return new PredicateInterleaver<>(IPIPredicates.<T>notSeen());
    }
    
    public static <T> DeduplicatingInterleaver<T> using(Predicate<? super T> shouldInclude) {
        return new PredicateInterleaver<>(shouldInclude);
    }
    
    private static class PredicateInterleaver<T> extends DeduplicatingInterleaver<T> {
        
        private final Predicate<? super T> shouldInclude;

        private PredicateInterleaver(Predicate<? super T> shouldInclude) {
            Validate.notNull(shouldInclude);
            this.shouldInclude = shouldInclude;
        }

        @Override
        protected synchronized boolean shouldEmit(T item) {
            return shouldInclude.apply(item);
        }
    }
    
    /**
     * Deduplicates using a {@link BloomFilter}, so items may be missed due to false positives.
     * Once the expected false positive probability of the filter exceeds the given tolerance,
     * the filter is discarded and all further items are emitted.
     * @param tolerateMissedItemsProbability the tolerated probability to miss an item
     */
    public static <T> DeduplicatingInterleaver<T> lossy(Funnel<? super T> itemFunnel, int expectedItemCount, 
                    double tolerateMissedItemsProbability) {
        return new BloomInterleaver<>(itemFunnel, expectedItemCount, tolerateMissedItemsProbability);
    }
    
    private static class BloomInterleaver<T> extends DeduplicatingInterleaver<T> {
        
        private static final double FALSE_POSITIVE_PROBABILITY = 0.001;
        private final double tolerateMissedItemsProbability;
        
        @CheckForNull
        private BloomFilter<? super T> filter;
        
        private BloomInterleaver(Funnel<? super T> itemFunnel, int expectedItemCount, double tolerateMissedItemsProbability) {
            // Sized for expectedItemCount at a 0.1% false positive probability; putting in more
            // items raises the real rate.
            this.filter = BloomFilter.create(itemFunnel, expectedItemCount, FALSE_POSITIVE_PROBABILITY);
            this.tolerateMissedItemsProbability = tolerateMissedItemsProbability;
        }
        
        @Override
        protected synchronized boolean shouldEmit(T item) {
            BloomFilter<? super T> f = filter;
            if(f == null) {
                return true; // filter already discarded
            } else {
                // A changed bit means the item was certainly not seen before. Otherwise it is a
                // duplicate or a false positive. Once expectedFpp exceeds the tolerance the filter
                // is dropped, and every later item is emitted, duplicates included.
                boolean bitsChanged = f.put(item);
                if(bitsChanged) {
                    return true;
                } else if(f.expectedFpp() > tolerateMissedItemsProbability) {
                    // cut losses, throw away filter due to high saturation 
                    // (and therefore high p of false positive emission)
                    filter = null;
                    return true;
                } else {
                    return false; // may be false positive -> possible missed item
                }
            }
        }
    }
}
