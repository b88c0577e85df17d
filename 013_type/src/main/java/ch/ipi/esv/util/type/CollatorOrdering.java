package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.IPILists;

import com.google.common.base.Function;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * A collation based string comparison that is governed by curried Collator instances.
 * <p/>
 * The intention of this class is to provide a default ordering for strings by idea of some language,
 * e.g. US English or German or the like.
 * <p/>
 * The collator is used as a function to deliver string comparison keys. These keys are used for sorting.
 * A comparison uses the functional result of the keys.
 */
@SuppressFBWarnings(
    value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
    justification = "Collators are not Serializable"
)
public class CollatorOrdering extends Ordering<String> implements Function<String, CollationKey> {

    public static final Function<CollationKey, String> GET_SOURCE = new Function<CollationKey, String>() {

        @Override
        public String apply( @Nullable CollationKey ck ) {
            // A null key maps to a null string.
            return ck == null ? null : ck.getSourceString();
        }

    };

    private final LoadingCache<String, CollationKey> keys;

    private final Collator collator;

    private CollatorOrdering( Collator collator ) {
        // The cache derives each missing key through apply, which asks the collator.
        this.keys = IPICaches.computer( true, this );
        Validate.notNull( collator );
        this.collator = collator;    
    }

    @Override
    public CollationKey apply( String s ) {
        return collator.getCollationKey( s );
    }

    private CollationKey key( String s ) {
        return keys.getUnchecked( s );
    }

    @SuppressFBWarnings( "ES_COMPARING_PARAMETER_STRING_WITH_EQ" )
    @Override
    public int compare( @Nullable String left, @Nullable String right ) {
        Validate.notNull( left );
        Validate.notNull( right );
        // Same instance means equal without a key lookup. Nulls are rejected above with
        // NullPointerException.
        if ( left == right ) {
            return 0;
        }
        // Comparing collation keys from one collator gives the same order as that collator's
        // compare.
        return key( left ).compareTo( key( right ) ); 
    }

    /**
     * @param iterable a bunch of input strings.
     * @return a sorted list of strings derived from the input.
     */
    @Nonnull
    public List<String> sortedStrings( Iterable<String> iterable ) {
        // Uses the cache as the key function, so keys computed while sorting stay cached.
        return sort( keys, iterable );
    }

    /**
     * A sorted list of strings from collator-derived keys.
     *
     * @param keyBuilder the key mill used for producing keys from strings.
     * @param iterable   a bunch of input strings.
     * @return a sorted list of strings derived from the input.
     */
    @Nonnull
    private static List<String> sort( Function<String, CollationKey> keyBuilder, Iterable<String> iterable ) {
        List<CollationKey> tmp = IPILists.transformOnce( iterable, keyBuilder );
        Collections.sort( tmp );
        // GET_SOURCE maps each sorted key back to its string. The copy into an ArrayList detaches
        // the result from the lazy transformed view.
        return Lists.newArrayList( Lists.transform( tmp, GET_SOURCE ) );
    }

    /**
     * A sorted list of strings from collator-derived keys without new keys being kept anywhere.
     *
     * @param iterable a bunch of input strings.
     * @return a sorted list of strings derived from the input.
     */
    @Nonnull
    public static List<String> sort( final Collator c, Iterable<String> iterable ) {
        return sort( new Function<String, CollationKey>() {

            @Override
            public CollationKey apply( String s ) {
                // A null string maps to a null key; every other key is built fresh and kept
                // nowhere.
                return s == null ? null : c.getCollationKey( s );
            }

        }, iterable );
    }

    /**
     * Just the default ordering.
     * You should probably use this without considering the underlying implementation.
     *
     * @return the default ordering.
     */
    @Nonnull
    public static Ordering<String> getDefault() {
        // Takes the collator for the default locale on each call.
        return create( Collator.getInstance() );
    }

    /**
     * Produces an ordering from the contract from the Collator class.
     * You should probably use this without considering the underlying implementation.
     *
     * @return an ordering backed by the given collator.
     */
    @Nonnull
    public static Ordering<String> create( final Collator c ) {
        // Collator is a Comparator<Object>, so the raw type is needed to get an Ordering<String>
        final Comparator comparator = c;
        // Each comparison goes straight through Collator.compare, with no key caching.
        final Ordering<String> ordering = Ordering.from( comparator );
        return ordering;
    }

    /**
     * A more rapidous ordering for strings with caching of collation keys.
     * Contract and behaviour of comparisons is the same.
     *
     * @return an ordering with collation key caching performance.
     */
    @Nonnull
    public static CollatorOrdering withCollationKeyCaching( final Collator c ) {
        // Each call builds a new instance with its own key cache, so cached keys are not shared
        // between instances.
        return new CollatorOrdering( c );
    }

}
