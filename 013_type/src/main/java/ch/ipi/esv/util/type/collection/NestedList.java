/*
 * Builds nested lists from a flat token stream in one pass. parse keeps a stack of open list
 * builders: a start marker opens a sublist, an end marker closes it into an L via createList and
 * appends it as a left value to the enclosing builder, and any other token becomes a right value
 * via createItem. NestedList is a list of Either values that forwards to the list it was built
 * with. NestedStringList is the string case: it turns characters into marker tokens and feeds
 * tokenized text to parse.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Either;
import ch.ipi.esv.util.type.text.Tokenizers;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Interners;
import com.google.common.collect.Queues;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.WillClose;

/**
 * L is the concrete subtype itself, so left elements hold sublists of the same kind as their
 * parent.
 */
public class NestedList<L extends NestedList<L, T>, T> extends ForwardingList<Either<L, T>> implements Serializable {

    private static final long serialVersionUID = -954743041L;

    /**
     * The constructor does not copy this list, so every read and write goes through the list
     * passed in.
     */
    private final List<Either<L, T>> data;

    protected NestedList(final List<Either<L, T>> data) {
        this.data = data;
    }

    @Override
    protected List<Either<L, T>> delegate() {
        return this.data;
    }

    public static <I, T, L extends NestedList<L, T>> List<Either<L, T>> parse(final Predicate<I> isStartMarker, final Predicate<? super I> istEndMarker,
            final Function<? super I, ? extends T> createItem, final Function<? super List<Either<L, T>>, ? extends L> createList, final Iterator<? extends I> input) {
        // Empty input returns an empty immutable list without calling any predicate or factory.
        if (!input.hasNext()) {
            return ImmutableList.<Either<L, T>> of();
        }

        // Builders of the enclosing lists; the stack depth equals the number of start markers not
        // yet closed.
        final Deque<IPILists.SafeListBuilder<Either<L, T>>> open = Queues.newArrayDeque();

        IPILists.SafeListBuilder<Either<L, T>> current = IPILists.safeList();

        // For tokens a ( b c ) d, the outer builder waits on the stack while b and c fill a fresh
        // builder; the close then yields [a, left([b, c]), d].
        while (input.hasNext()) {
            final I next = input.next();

            if (isStartMarker.apply(next)) {
                open.push(current);
                current = IPILists.safeList();
            } else if (istEndMarker.apply(next)) {
                // The inner list is built and wrapped before the balance check, so an unmatched
                // end marker still calls createList once before failing.
                final L closed = createList.apply(current.build());

                if (open.isEmpty()) {
                    throw failUnbalanced();
                }

                current = open.pop();
                current.add(Either.<L, T> left(closed));
            } else {
                final T item = createItem.apply(next);
                // A null from createItem drops the token, so createItem can also filter input.
                if (item != null) {
                    current.add(Either.<L, T> right(item));
                }
            }
        }

        // Start markers still open at the end of input are rejected as well.
        if (!open.isEmpty()) {
            throw failUnbalanced();
        }

        return current.build();
    }

    /**
     * Throws the exception itself; the return type only lets callers write throw failUnbalanced().
     */
    private static IllegalArgumentException failUnbalanced() {
        throw new IllegalArgumentException("unbalanced nesting");
    }

    @Nonnull
    public static <I, L extends NestedList<L, T>, T> List<Either<L, T>> parse(final I startMarker, final I endMarker, final Function<? super I, ? extends T> createItem,
            final Function<List<Either<L, T>>, L> createList, final Iterator<? extends I> input) {
        // Markers are matched with equals, so tokens need not be the same instances.
        return parse(Predicates.equalTo(startMarker), Predicates.equalTo(endMarker), createItem, createList, input);
    }

    /**
     * Captures the four strategies and defers parsing until the function is applied to an
     * iterator; each call parses afresh.
     */
    public static <I, T, L extends NestedList<L, T>> Function<Iterator<? extends I>, List<Either<L, T>>> parser(final Predicate<I> isStartMarker,
            final Predicate<? super I> istEndMarker, final Function<? super I, ? extends T> createItem, final Function<? super List<Either<L, T>>, ? extends L> createList) {
        return new Function<Iterator<? extends I>, List<Either<L, T>>>() {
            @Override
            public List<Either<L, T>> apply(final Iterator<? extends I> input) {
                assert input != null;
                return parse(isStartMarker, istEndMarker, createItem, createList, input);
            }
        };
    }

    public static class NestedStringList extends NestedList<NestedStringList, String> {
        private static final long serialVersionUID = -954743041L;

        protected NestedStringList(final List<Either<NestedStringList, String>> data) {
            super(data);
        }

        @Nonnull
        public static Function<List<Either<NestedStringList, String>>, NestedStringList> constructor() {
            return new Function<List<Either<NestedStringList, String>>, NestedStringList>() {
                @Override
                public NestedStringList apply(final List<Either<NestedStringList, String>> data) {
                    assert data != null;
                    return new NestedStringList(data);
                }
            };
        }

        @Nonnull
        public static List<Either<NestedStringList, String>> parse(final char openToken, final char closeToken, final Iterator<String> tokens) {
            // Markers become one-character strings and are matched by equals against each token.
            final String o = Character.toString(openToken);
            final String c = Character.toString(closeToken);
            // The weak interner serves as createItem, so repeated equal tokens share one canonical
            // String instance.
            final Function<String, String> dedup = Interners.asFunction(Interners.<String> newWeakInterner());
            return NestedList.parse(o, c, dedup, constructor(), tokens);
        }

        @Nonnull
        public static List<Either<NestedStringList, String>> parseSymbolsAndQuotedStrings(final char openToken, final char closeToken, final @WillClose Scanner input) {
            return parse(openToken, closeToken, Tokenizers.tokenizeSymbolsAndQuotedStrings(input, openToken, closeToken));
        }

        @Nonnull
        public static List<Either<NestedStringList, String>> parseSymbolsAndQuotedStrings(final char openToken, final char closeToken, final CharSource input) {
            try {
                return parseSymbolsAndQuotedStrings(openToken, closeToken, new Scanner(input.openBufferedStream()));
            } catch (final IOException e) {
                // Throwables.propagate wraps the checked IOException in a RuntimeException and
                // throws it.
                throw Throwables.propagate(e);
            }
        }
    }
}
