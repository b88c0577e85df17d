package ch.ipi.esv.util.type.prop;

import static ch.ipi.esv.util.type.Casting.cast;
import static ch.ipi.esv.util.type.Either.left;
import static ch.ipi.esv.util.type.Either.right;
import static ch.ipi.esv.util.type.collection.EntityTrees.collectProperties;
import static ch.ipi.esv.util.type.collection.EntityTrees.empty;
import static ch.ipi.esv.util.type.collection.IPICaches.builder;
import static ch.ipi.esv.util.type.prop.PropKeys.DEFAULT_SYNTAX;
import static ch.ipi.esv.util.type.tuple.Tuples.pair;
import static java.lang.String.format;

import ch.ipi.esv.util.type.Either;
import ch.ipi.esv.util.type.collection.EntityTrees;
import ch.ipi.esv.util.type.collection.EntityTrees.EntityTree;
import ch.ipi.esv.util.type.prop.PropKeys.DimensionType;
import ch.ipi.esv.util.type.prop.PropKeys.KeyPathSyntax;
import ch.ipi.esv.util.type.prop.PropKeys.KeySyntax;
import ch.ipi.esv.util.type.prop.PropKeys.PropKey;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple3;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Utilities to work with {@link KeyValueList}s.
 * Provides conversions between {@link KeyValueList}s, maps and entity trees (see {@link EntityTrees}),
 * validating keys according to a {@link KeyPathSyntax}.
 *
 * @see KeyPathSyntax
 */
public class KeyValueLists {

    private KeyValueLists() {}

    /**
     * The loader creates one PropKeySplitter per syntax on first use. Weak keys let an entry go
     * away once nothing else refers to its syntax.
     */
    private static final LoadingCache<KeyPathSyntax, Function<CharSequence, List<PropKey>>> PROPKEY_SPLITTERS = builder().weakKeys().build(new CacheLoader<KeyPathSyntax, Function<CharSequence, List<PropKey>>>() {
        @Override
        public Function<CharSequence, List<PropKey>> load(KeyPathSyntax pathSyntax) throws Exception {
            return new PropKeySplitter(pathSyntax);
        }
    });
    /**
     * The default is looked up on every call rather than stored in a field, so each call sees the
     * current value of DEFAULT_SYNTAX.
     */
    @Nonnull private static KeyPathSyntax defaultSyntax() {
        return DEFAULT_SYNTAX.get();
    }

    /**
     * Tries to normalize a key value collection using the default syntax.
     * Always returns a result.
     *
     * @param kvl keys/values to normalize
     * @param <V> the value type inside the kv list
     * @return the normalized {@link KeyValueList}, or the given one if normalization fails
     */
    @Nonnull
    public static <V> KeyValueList<V> tryNormalize(final KeyValueList<V> kvl) {
        return tryNormalize(defaultSyntax(), kvl);
    }

    /**
     * Tries to normalize a key value collection.
     * Always returns a result.
     *
     * @param syntax the key path syntax to normalize with
     * @param kvl keys/values to normalize
     * @param <V> the value type inside the kv list
     * @return the normalized {@link KeyValueList}, or the given one if normalization fails
     */
    @Nonnull
    public static <V> KeyValueList<V> tryNormalize(final KeyPathSyntax syntax, final KeyValueList<V> kvl) {
        try {
            // An already normalized list is returned as is. Otherwise a mutable copy is
            // normalized, so the input is never changed. Any RuntimeException returns the original
            // list, so only isNormalized tells the caller whether normalization worked.
            return kvl.isNormalized(syntax) ? kvl : kvl.getMutableCopy().normalizeWith(syntax, false);
        } catch (RuntimeException ex) {
            return kvl;
        }
    }

    /**
     * Splits the key paths of a list of key/value entries into a nested tree, using the default syntax.
     *
     * @param kvl key value entries to convert to a tree
     * @param <V> the value type for each key in the {@link KeyValueList}
     * @return a nested tree representing the given key/value set
     */
    @Nonnull
    public static <V> EntityTree<PropKey, V> toTree(final KeyValueList<V> kvl) {
        return toTree(defaultSyntax(), kvl);
    }

    /**
     * Splits the key paths of a list of key/value entries into a nested tree.
     *
     * @param keyPathSyntax provides syntactic rules to reconstruct the tree
     * @param kvl key value entries to convert to a tree
     * @param <V> the value type for each key in the {@link KeyValueList}
     * @return a nested tree representing the given key/value set
     */
    @Nonnull
    public static <V> EntityTree<PropKey, V> toTree(final KeyPathSyntax keyPathSyntax, final KeyValueList<V> kvl) {
        // If the syntax cannot parse a key path, the splitter throws IllegalArgumentException
        // while the tree is being split.
        @SuppressWarnings("unchecked") // type witness via keys
        EntityTree<PropKey, V> result = cast(EntityTrees.split(kvl.getDataMap(false), PROPKEY_SPLITTERS.getUnchecked(keyPathSyntax)));
        return result;
    }

    /**
     * Collects (see {@link EntityTrees#collectProperties}) all (key, value) pairs from the tree leaves
     * into a normalized {@link KeyValueList}, using the default syntax.
     *
     * @param data the entity tree to transform
     * @param <V> the value type
     * @return the key/value list corresponding to the {@link EntityTree}
     */
    @Nonnull
    public static <V> KeyValueList<V> fromTree(final EntityTree<PropKey, V> data) {
        return fromTree(defaultSyntax(), data);
    }

    /**
     * Collects (see {@link EntityTrees#collectProperties}) all (key, value) pairs from the tree leaves
     * into a normalized {@link KeyValueList}.
     *
     * @param keyPathSyntax provides the path reducer for the keys
     * @param data the entity tree to transform
     * @param <V> the value type
     * @return the key/value list corresponding to the {@link EntityTree}
     */
    @Nonnull
    public static <V> KeyValueList<V> fromTree(final KeyPathSyntax keyPathSyntax, final EntityTree<PropKey, V> data) {
        // Leaf paths are joined with the syntax's path reducer before the list is normalized.
        KeyValueList<V> datamap = KeyValueList.copyOf(collectProperties(data, keyPathSyntax.getPathReducer()));
        return datamap.normalize();
    }

    /**
     * Collects (see {@link EntityTrees#collectProperties}) all (key, value) pairs from the tree leaves
     * into a normalized {@link KeyValueList}.
     *
     * @param keyPathSyntax provides the path reducer for the keys
     * @param keyFun to map keys to their string representation
     * @param data the entity tree to transform
     * @param <V> the value type
     * @return the key/value list corresponding to the {@link EntityTree}
     */
    @Nonnull
    public static <K, V> KeyValueList<V> fromTree(final KeyPathSyntax keyPathSyntax, final Function<? super K, ? extends CharSequence> keyFun, final EntityTree<K, V> data) {
        KeyValueList<V> datamap = KeyValueList.copyOf(collectProperties(data, keyFun, keyPathSyntax.getPathReducer()));
        return datamap.normalize();
    }

    @Nonnull
    public static <K, V> Either<IllegalArgumentException, KeyValueList<V>> fromMap(
            final Function<? super K, ? extends CharSequence> keyFun,
            final Map<K, V> data
    ) {
        return fromMap(defaultSyntax(), keyFun, data);
    }

    /**
     * Interprets a map either as entity tree, as map with nested maps, or as flat key/value map,
     * and converts it into a {@link KeyValueList} with validation and normalization
     * according to {@link KeyPathSyntax}.
     *
     * @param defaultSyntax key parse rules to apply
     * @param keyFun to map keys to their string representation
     * @param data map/tree to decode
     * @param <K> some key type
     * @param <V> the value type
     * @return the {@link KeyValueList}, or the reason why the data could not be interpreted
     */
    @SuppressWarnings("unchecked") // syntax ~> type witness
    @Nonnull
    public static <K, V> Either<IllegalArgumentException, KeyValueList<V>> fromMap(
            final KeyPathSyntax defaultSyntax,
            final Function<? super K, ? extends CharSequence> keyFun,
            final Map<K, V> data
    ) {
        // An IllegalArgumentException from a tree is passed through unchanged. Any other runtime
        // failure is wrapped, with the original kept as the cause.
        if (data instanceof EntityTree) {
            try {
                EntityTree<K, V> et = cast(data);
                return right(KeyValueLists.fromTree(defaultSyntax, keyFun, et));
            } catch (IllegalArgumentException ex) {
                return left(ex);
            } catch (RuntimeException ex) {
                return left(new IllegalArgumentException("entity tree could not be interpreted as keys/values", ex));
            }
        } else {
            // data is not an entity tree; it may be
            // - 1: a simple key value map, or
            // - 2: a map with nested maps as values
            KeySyntax syntax = defaultSyntax.getKeySyntax();
            // The tree reading is tried first. It checks each key against the single-key syntax
            // and goes down into every Map value. Only if some key fails is the map read as flat
            // key paths. A flat map whose keys are all single keys therefore takes the tree route.
            Either<Tuple2<String, K>, EntityTree<PropKey, V>> tree = tryParseTree(syntax, keyFun, data);
            Optional<EntityTree<PropKey, V>> treeOK = tree.getRightValue();
            if (treeOK.isPresent()) {
                // data could be read as a tree
                return right(KeyValueLists.fromTree(defaultSyntax, treeOK.get()));
            } else {
                // data could not be read as a tree
                Either<Tuple2<String, K>, KeyValueList<V>> kvl = tryParseKeyValueList(defaultSyntax, keyFun, data);
                Optional<KeyValueList<V>> kvlOK = kvl.getRightValue();
                if (kvlOK.isPresent()) {
                    // this is indeed a properties map
                    return right(kvlOK.get());
                } else {
                    // the map is neither a tree, nor a simple key value map
                    String failMsg = format("not a valid key/value representation [not an entity tree: %s, not a key/value map: %s]: %s", tree.getLeftValue().orNull(), kvl.getLeftValue().orNull(), data);
                    return left(new IllegalArgumentException(failMsg));
                }
            }
        }
    }

    @Nonnull
    private static <K, V> Either<Tuple2<String, K>, KeyValueList<V>> tryParseKeyValueList(
            final KeyPathSyntax defaultSyntax,
            final Function<? super K, ? extends CharSequence> keyFun,
            final Map<K, V> datamap
    ) {
        // The first invalid key stops the whole parse, and later entries are never checked.
        // Duplicate keys produced by keyFun are left for normalize to resolve.
        KeyValueList<V> kvl = KeyValueList.empty();
        for (Map.Entry<K, V> e : datamap.entrySet()) {
            K k = e.getKey();
            PropKey pk;
            try {
                pk = defaultSyntax.validate(keyFun.apply(k));
            } catch (RuntimeException validationFailed) {
                // validation signals failure by throwing; report the message with the offending key
                Tuple2<String, K> msg = pair(validationFailed.getMessage(), k);
                return Either.left(msg);
            }
            kvl.add(pk, e.getValue());
        }
        return Either.right(kvl.normalize());
    }

    @Nonnull
    private static <K, V> Either<Tuple2<String, K>, EntityTree<PropKey, V>> tryParseTree(
            final KeySyntax keySyntax,
            final Function<? super K, ? extends CharSequence> keyFun,
            final Map<K, V> datamap
    ) {
        EntityTree<PropKey, V> result = empty();
        for (Map.Entry<K, V> e : datamap.entrySet()) {
            K k = e.getKey();
            PropKey pk;
            try {
                // This also catches a ClassCastException from keyFun, which happens when a nested
                // map has keys of another type. That key is then reported as invalid.
                pk = keySyntax.validate(keyFun.apply(k));
            } catch (RuntimeException validationFailed) {
                // validation signals failure by throwing; report the message with the offending key
                Tuple2<String, K> msg = pair(validationFailed.getMessage(), k);
                return Either.left(msg);
            }
            V v = e.getValue();
            // Any Map value is treated as a nested entity, whatever its key and value types are;
            // the cast is unchecked.
            if (v instanceof Map) {
                Map<K, V> subEntity = cast(v);
                Either<Tuple2<String, K>, EntityTree<PropKey, V>> subResult = tryParseTree(keySyntax, keyFun, subEntity);
                // A failure deep inside the tree is returned unchanged, so the pair names only the
                // innermost bad key, not the path to it.
                if (subResult.getLeftValue().isPresent()) {
                    return subResult;
                } else {
                    // Nested trees are stored as Either.left and plain leaf values as
                    // Either.right.
                    result.put(pk, Either.<EntityTree<PropKey, V>, V>left(subResult.getRightValue().get()));
                }
            } else {
                result.put(pk, Either.<EntityTree<PropKey, V>, V>right(v));
            }
        }
        return Either.right(result);
    }

    private static class PropKeySplitter implements Function<CharSequence, List<PropKey>> {
        private final KeyPathSyntax pathSyntax;
        private final KeySyntax keySyntax;

        public PropKeySplitter(KeyPathSyntax syntax) {
            this.pathSyntax = syntax;
            this.keySyntax = syntax.getKeySyntax();
        }

        @Override
        public List<PropKey> apply(final CharSequence keyPath) {
            Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> keys = pathSyntax.parse(
                    keyPath);
            // An unparseable path is reported as IllegalArgumentException so that toTree fails
            // rather than building a partial tree.
            if (!keys.isPresent()) {
                throw new IllegalArgumentException("invalid keyPath: " + keyPath);
            }
            // Lists.transform returns a lazy view, so the formatter runs again on every element
            // access instead of once.
            return Lists.transform(keys.get(), keySyntax.formatter());
        }
    }
}
