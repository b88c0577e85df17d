/*
 * Static factories for string predicates: membership in a set mapped through
 * Fun.Singletons.TO_UPPERCASE, and substring containment with or without that mapping.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

public class Pred {

    private Pred() {
    }

    /**
     * Only the possibilities are mapped; the tested string is looked up in the set unchanged.
     */
    public static Predicate<String> inUppercased(final CharSequence... possibilities) {
        return Predicates.in(ImmutableSet.copyOf(Iterators.transform( //
                Iterators.forArray(possibilities), //
                Fun.Singletons.TO_UPPERCASE //
                ) //
        ));
    }

    public static Predicate<CharSequence> containsSubstring(final CharSequence substring) {
        // Converted once when the predicate is built; an empty substring matches every input
        // because indexOf returns 0.
        final String sub = substring.toString();
        return new Predicate<CharSequence>() {
            @Override
            public boolean apply(final CharSequence input) {
                assert input != null;
                return input.toString().indexOf(sub) >= 0;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static Predicate<CharSequence> containsSubstringIgnoreCase(final CharSequence substring) {
        // The substring is mapped once up front, and the predicate is composed with the same
        // mapping for its inputs.
        return IPIPredicates.compose(containsSubstring(Fun.Singletons.TO_UPPERCASE.apply(substring)), Fun.Singletons.TO_UPPERCASE);
    }
}
