/*
 * Null-tolerant static operations over Sequence chains, in which a null Sequence stands for the
 * empty sequence. They cover conversion from Iterable, head and tail access, counting, indexing,
 * dropping, element-wise equality and a list-style hash. A lazy iterator walks the getRest links.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;

import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Seq {
    private static final int HASHING_CONSTANT = 31;

    private Seq() {
    }

    @CheckForNull
    public static <T> Sequence<T> seq(@Nullable final Iterable<? extends T> items) {
        // Existing sequences are returned as they are; other iterables are copied into cons cells.
        if (items instanceof Sequence) return Casting.<Sequence<T>> cast(items);

        return items == null ? null : SingleLinkedLists.Cons.<T> copyOf(items);
    }

    @CheckForNull
    public static <T> T first(@Nullable final Sequence<? extends T> seq) {
        return seq == null ? null : seq.getFirst();
    }

    @CheckForNull
    public static <T> Sequence<T> rest(@Nullable final Sequence<? extends T> seq) {
        if (seq == null) return null;

        return Casting.<Sequence<T>> cast(seq.getRest());
    }

    @Nonnegative
    public static <T> int count(@Nullable final Sequence<T> seq) {
        int size = 0;
        Sequence<T> rest = seq;

        // Walks every link, so the cost grows with length; null counts as 0.
        while (rest != null) {
            rest = rest.getRest();
            ++size;
        }

        return size;
    }

    public static <T> T nth(final int n, @Nullable final Sequence<T> seq) {
        final Sequence<T> s = drop(n, seq);
        // drop yields null once it runs past the end: nth(2, [a, b, c]) returns c and nth(3, ...)
        // throws; a negative n drops nothing and returns the first element.
        if (s == null) throw new IndexOutOfBoundsException();
        return Seq.first(s);
    }

    @CheckForNull
    public static <T> Sequence<T> drop(final int n, @Nullable final Sequence<T> seq) {
        Sequence<T> result = seq;

        for (int remaining = n; remaining > 0 && result != null; result = result.getRest(), --remaining) {}

        return result;
    }

    public static boolean equals(@Nullable final Sequence<?> seq, @Nullable final Object o) {
        // Two null references count as equal; a null seq iterates as empty, so it equals an empty
        // Iterable.
        if (o == seq) return true;

        if (o instanceof Sequence) {
            return Iterators.elementsEqual(iterator(seq), iterator((Sequence<?>) o));
        }

        if (o instanceof Iterable) {
            return Iterators.elementsEqual(iterator(seq), ((Iterable<?>) o).iterator());
        }

        return false;
    }

    public static int hash(@Nullable final Sequence<?> seq) {
        // Null hashes to 0, while a non-empty chain starts at 1 and follows the List.hashCode
        // formula: [1, 2] gives 31 * (31 * 1 + 1) + 2 = 994.
        if (seq == null) return 0;

        int hashCode = 1;
        Sequence<?> rest = seq;

        while (rest != null) {
            final Object item = rest.getFirst();
            rest = rest.getRest();
            hashCode = HASHING_CONSTANT * hashCode + (item == null ? 0 : item.hashCode());
        }

        return hashCode;
    }

    @Nonnull
    public static <T> SeqIterator<T> iterator(@Nullable final Sequence<T> seq) {
        return new SeqIterator<T>(seq);
    }

    public static class SeqIterator<T> extends AbstractIterator<T> implements PeekingIterator<T>, Supplier<T> {
        private Sequence<T> current;

        protected SeqIterator(@Nullable final Sequence<T> seq) {
            this.current = seq;
        }

        @Override
        public T get() {
            // Same as peek: returns the next element without advancing, and fails like peek at the
            // end.
            return peek();
        }

        @Override
        protected T computeNext() {
            if (this.current == null) return endOfData();

            final T next = this.current.getFirst();
            // Advancing the cursor before returning ensures each element is delivered once.
            this.current = this.current.getRest();

            return next;
        }
    }
}
