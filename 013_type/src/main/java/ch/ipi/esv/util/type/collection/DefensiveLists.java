package ch.ipi.esv.util.type.collection;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Defensive copies of lists by using immutable list or COW fallback.
 */
public class DefensiveLists {

    /**
     * Shared empty instance. Only clones of it are handed out, so no caller can fill it for
     * others.
     */
    private static final CopyOnWriteArrayList EMPTY_COW = new CopyOnWriteArrayList();
    
    private DefensiveLists() {
        // static factory
    }

    private static <T> List<T> copyOnWrite(Iterable<? extends T> items) {
        if (items instanceof CopyOnWriteArrayList) {
            return cloneCopyOnWrite((CopyOnWriteArrayList<T>) items);
        } else if (Iterables.isEmpty(items)) {
            // never hand out the shared empty instance itself, only a clone of it
            return cloneCopyOnWrite((CopyOnWriteArrayList<T>) EMPTY_COW);
        } else if(items instanceof Collection<?>) {
            // Copies the collection's current elements into a new backing array.
            return new CopyOnWriteArrayList<>((Collection<? extends T>) items);
        } else {
            // CopyOnWriteArrayList has no constructor for a plain Iterable, so the elements go
            // through an ArrayList first.
            return new CopyOnWriteArrayList<T>(Lists.newArrayList(items));
        }
    }

    private static <T> CopyOnWriteArrayList<T> cloneCopyOnWrite(CopyOnWriteArrayList<? extends T> encapsulatedItems) {
        // Shallow copy: the elements are shared, but a write to either list does not show in the
        // other.
        return (CopyOnWriteArrayList<T>) encapsulatedItems.clone();
    }
    
    /**
     * ImmutableList.copyOf rejects null elements with a NullPointerException; lists holding nulls
     * need the mutable variants.
     */
    public static <T> List<T> takeAsImmutable(Iterable<? extends T> externalItems) {
        // copies when not immutable
        return ImmutableList.copyOf(externalItems);
    }

    public static <T> List<T> giveAsImmutable(Iterable<? extends T> encapsulatedItems) {
        // copies when not immutable
        return ImmutableList.copyOf(encapsulatedItems);
    }

    public static <T> List<T> takeAsMutable(Iterable<? extends T> externalItems) {
        // optimize for reads while copying
        return takeAsMutable(true, externalItems);
    }

    /**
     * Copy-on-write empty list and therefore optimized for reads (see {@link CopyOnWriteArrayList}).
     */
    public static <T> List<T> emptyMutable() {
        // EMPTY_COW is shared, therefore returning a copy
        return cloneCopyOnWrite((CopyOnWriteArrayList<T>) EMPTY_COW);
    }
    
    /**
     * false gives an ArrayList copy instead of a copy-on-write list.
     */
    public static <T> List<T> takeAsMutable(boolean readOptimized, Iterable<? extends T> externalItems) {
        // copies
        return readOptimized ? copyOnWrite(externalItems) : Lists.newArrayList(externalItems);
    }

    public static <T> List<T> giveAsMutable(Iterable<? extends T> encapsulatedItems) {
        // copies
        return copyOnWrite(encapsulatedItems);
    }

}
