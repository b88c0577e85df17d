/*
 * Read-only list view that concatenates several lists without copying their elements. The outer
 * list of parts is captured once at construction, and size and get walk the parts in order on
 * every call. The factories avoid wrapping a lone CompositeList again. simplify flattens nested
 * composites and reduces zero or one part to a plain list.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Simple concatenation of lists.
 * 
 * @param <T> the element type
 */
public class CompositeList<T> extends AbstractList<T> implements Serializable {

    private static final long serialVersionUID = -1592364632L;
    private final List<List<? extends T>> parts;
    
    protected CompositeList(Iterable<? extends List<? extends T>> parts) {
        this.parts = capture(parts);
    }

    @Nonnull
    private static <T> List<List<? extends T>> capture(Iterable<? extends List<? extends T>> lists) {
        // A CompositeList whose elements are lists is used as the parts list directly; any other
        // iterable is copied once.
        if(lists instanceof CompositeList) {
            return Casting.cast(lists);
        } else {
            return ImmutableList.copyOf(lists);
        }
    }
    
    @Nonnull
    public static <T> CompositeList<T> concat(Iterable<? extends List<? extends T>> parts) {
        List<List<? extends T>> p = capture(parts);
        // A single part that is itself a CompositeList is returned as is, so concat of one
        // composite does not nest it.
        if(p.size() == 1) {
            List<? extends T> first = p.get(0);
            if(first instanceof CompositeList) {
                return Casting.cast(first);
            }
        }
        return new CompositeList<>(p); 
    }
    
    @Nonnull
    @SafeVarargs
    public static <T> CompositeList<T> of(List<? extends T>... parts) {
        if(parts.length == 1) {
            List<? extends T> first = parts[0];
            if(first instanceof CompositeList) {
                return Casting.cast(first);
            }
            // do not (re)use CompositeList as part unless either first, or unique
        }
        return concat(ImmutableList.copyOf(parts));
    }
    
    @Nonnull
    public List<T> simplify() {
        CompositeList<T> flat = flattenNested();
        if(flat.parts.isEmpty()) {
            return ImmutableList.of();
        } else if(flat.parts.size() == 1) {
            return Casting.cast(flat.parts.get(0));
        } else {
            return flat;
        }
    }
    
    private CompositeList<T> flattenNested() {
        boolean didChange = false;
        ImmutableList.Builder<List<? extends T>> flat = ImmutableList.builder();
        for(List<? extends T> p : parts) {
            if(p instanceof CompositeList) {
                CompositeList<T> c = Casting.cast(p);
                // Recursion lifts the parts of nested composites to this level, so parts [a, [b,
                // [c]]] become [a, b, c].
                flat.addAll(c.flattenNested().parts);
                didChange = true;
            } else {
                flat.add(p);
            }
        }
        // Returns this when no part was a composite, so no new list is built.
        return didChange ? concat(flat.build()) : this;
    }
    
    @Override
    public int size() {
        int n = 0;
        for(List<? extends T> list : parts) {
            n += list.size();
        }
        return n;
    }

    @Override
    public T get(int index) {
        // Subtracts each part's size until the index falls inside a part. With part sizes [2, 3],
        // index 3 gives 3-2=1, then 1-3<0, so the result is the second part's get(1). A negative
        // index goes to the first part's get.
        int idx = index;
        for(List<? extends T> list : parts) {
            int nextIndex = idx - list.size();
            if(nextIndex < 0) {
                return list.get(idx);
            } else {
                idx = nextIndex;
            }
        }
        throw new IndexOutOfBoundsException();
    }
}
