package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.Either;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.bridge.function.Consu;
import ch.ipi.esv.util.type.tuple.KeyValuePair;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * EntityTree is useful for data to be stored in an aggregated but not flat structure, like XML or JSON,
 * it can be used for processing a group of whatever, like key/value pairs, each associated to a value of any type.
 * In particular any kind of ordering between key/value pairs or groups of pairs (sub entities) is preserved.
 * <p>
 * The basic data types (key, value) and the types for the entity (sub) tree are related in the following way:
 * <pre>
 * EntityTree&lt;K, V&gt; extends Map&lt;K, Either&lt;EntityTree&lt;K, V&gt;, V&gt;&gt;
 * </pre>
 * which reads as follows:<br>
 * "An entity tree is a map of keys that associates a value of either type V
 * or a (nested) entity tree".
 *
 * @see Either
 */
public class EntityTrees {

    /**
     * The string spells out the full signature of toNestedMaps(EntityTree), so renaming, moving or
     * retyping that method or this class has to be mirrored here.
     */
    private static final Function<EntityTree<?, ?>, Map<?, ?>> TO_NESTED_MAP =
            Fun.fn("ch.ipi.esv.util.type.collection.EntityTrees::toNestedMaps(ch.ipi.esv.util.type.collection.EntityTrees$EntityTree)");

    private static final Function<CharSequence, List<String>> STRING_KEY_SPLITTER =
            hierarchySplitter(Splitter.on('.'));

    private static final Function<Iterable<?>, String> STRING_PATH_REDUCER =
            pathReducer(Joiner.on('.'));

    /**
     * Prevent instantiation.
     */
    private EntityTrees() {
    }

    /**
     * Create a new EntityTree with empty (no children) root entity.
     *
     * @param <K> The key type
     * @param <V> The value type
     * @return A new tree.
     */
    @Nonnull
    public static <K, V> EntityTree<K, V> empty() {
        return new EntityTreeImpl<K, V>();
    }

    /**
     * Create a new EntityTree based off a map of key/value pairs.
     *
     * @param properties the map of key/value pairs.
     * @param <K>        The key type
     * @param <V>        The value type
     * @return A new tree.
     */
    @Nonnull
    public static <K, V> EntityTree<K, V> create(Map<? extends K, ? extends V> properties) {
        return putProperties(properties, null);
    }

    /**
     * Create a new EntityTree based off a list of key/value pairs.
     *
     * @param properties the list of key/value pairs.
     * @param <K>        The key type
     * @param <V>        The value type
     * @return A new tree.
     */
    @Nonnull
    public static <K, V> EntityTree<K, V> create(Iterable<? extends Tuple2<K, V>> properties) {
        return putProperties(properties, null);
    }

    /**
     * Add the given entity with its content to the tree which is located at the position
     * specified by the key path.
     *
     * @param entity      the entity to add
     * @param tree        the tree to add to (can be null). If null, a new tree (root entity) will be created.
     * @param keyPathHead the first key
     * @param keyPathTail the other keys
     * @param <K>         the key type
     * @param <V>         the value type
     * @return the tree where the key/value pair added to
     */
    @Nonnull
    @SafeVarargs
    public static <K, V> EntityTree<K, V> putEntity(EntityTree<K, V> entity, @Nullable EntityTree<K, V> tree, K keyPathHead, K... keyPathTail) {
        // A null tree starts a fresh root. Otherwise the given tree is changed in place and
        // returned.
        EntityTree<K, V> t = tree == null ? empty() : tree;
        // With a single key the entity goes straight into the root under that key.
        if (keyPathTail.length == 0) {
            return t.putEntityAt(ImmutableList.<K>of(), keyPathHead, entity);
        } else {
            // The last key names the entity and the keys before it form the path, e.g. keys a, b,
            // c put the entity under c inside a.b. Missing entities on the path are created.
            List<K> path = Lists.asList(keyPathHead, keyPathTail);
            int lastIdx = path.size() - 1;
            List<K> p = path.subList(0, lastIdx);
            K k = path.get(lastIdx);
            return t.putEntityAt(p, k, entity);
        }
    }

    /**
     * Add the given key/value pair to the tree which is located at the position
     * specified by the key path.
     *
     * @param value       the value of the key/value pair
     * @param tree        the tree to add to (can be null). If null, a new tree (root entity) will be created.
     * @param keyPathHead the first key
     * @param keyPathTail the other keys
     * @param <K>         the key type
     * @param <V>         the value type
     * @return the tree where the key/value pair added to
     */
    @Nonnull
    @SafeVarargs
    public static <K, V> EntityTree<K, V> putProperty(V value, @Nullable EntityTree<K, V> tree, @Nullable K keyPathHead, K... keyPathTail) {
        EntityTree<K, V> t = tree == null ? empty() : tree;
        if (keyPathTail.length == 0) {
            return t.putPropertyAt(ImmutableList.<K>of(), keyPathHead, value);
        } else {
            // Same split as in putEntity. A property already sitting on the path is turned into an
            // entity that keeps its old value under the null key.
            List<K> path = Lists.asList(keyPathHead, keyPathTail);
            int lastIdx = path.size() - 1;
            List<K> p = path.subList(0, lastIdx);
            K k = path.get(lastIdx);
            return t.putPropertyAt(p, k, value);
        }
    }

    /**
     * Add the key/value pairs to the tree which is located at the position
     * specified by the key path.
     *
     * @param keyValues the map of key/value pairs to add
     * @param tree      the tree to add to (can be null). If null, a new tree (root entity) will be created.
     * @param keyPath   the path
     * @param <K>       the key type
     * @param <V>       the value type
     * @return the tree where the key/value pairs added to
     */
    @Nonnull
    @SafeVarargs
    public static <K, V> EntityTree<K, V> putProperties(Map<? extends K, ? extends V> keyValues, @Nullable EntityTree<K, V> tree, K... keyPath) {
        // An empty key path puts all pairs directly into the root. Pairs are applied in iteration
        // order, so a later duplicate key overwrites an earlier one.
        EntityTree<K, V> t = tree == null ? empty() : tree;
        return t.putPropertiesAt(Arrays.asList(keyPath), keyValues);
    }

    /**
     * Add the key/value pairs to the tree which is located at the position
     * specified by the key path.
     *
     * @param keyValues the list of key/value pairs to add
     * @param tree      the tree to add to (can be null). If null, a new tree (root entity) will be created.
     * @param keyPath   the path
     * @param <K>       the key type
     * @param <V>       the value type
     * @return the tree where the key/value pairs added to
     */
    @Nonnull
    @SafeVarargs
    public static <K, V> EntityTree<K, V> putProperties(Iterable<? extends Tuple2<? extends K, ? extends V>> keyValues, @Nullable EntityTree<K, V> tree, K... keyPath) {
        EntityTree<K, V> t = tree == null ? empty() : tree;
        return t.putPropertiesAt(Arrays.asList(keyPath), keyValues);
    }

    private static Function<CharSequence, List<String>> hierarchySplitter(final Splitter splitter) {
        return new Function<CharSequence, List<String>>() {
            @Override
            public List<String> apply(CharSequence chars) {
                // A null key yields no segments, which tripelise treats as keeping the key
                // unchanged.
                return chars == null ? ImmutableList.<String>of() : splitter.splitToList(chars);
            }
        };
    }

    /**
     * Creates a noop splitter.
     *
     * @param <K> the type of a hierarchical entry.
     * @return A function that provides an empty list of hierarchical entries.
     * @see #split(java.util.Map, com.google.common.base.Function)
     */
    @Nonnull
    public static <K> Function<Object, List<K>> noSplitter() {
        // Every key yields zero segments, so split keeps all keys unchanged at the top level.
        return Fun.constant(ImmutableList.<K>of());
    }

    /**
     * Creates a new EntityTree. Assumes that the keys of the map are hierarchical,
     * using a point ('.') as the default delimiter.
     *
     * Splits the keys using the default delimiter ('.') and constructs an EntityTree based
     * on the entities extracted from the keys.
     *
     * @param data the map
     * @param <V>  the value type
     * @return the structured entity tree, result of splitting the map keys and associating to the
     * corresponding values. V blonging to the same hierarchical group (based on the parallelle path) are
     * automatically arranged closely related in the structure, that is in the same Map.
     */
    @Nonnull
    public static <V> EntityTree<String, V> split(Map<String, V> data) {
        // Example: "a.b.c" becomes path [a, b] with property c, and "x" stays a top-level
        // property.
        return split(data, STRING_KEY_SPLITTER);
    }

    /**
     * Creates a new EntityTree based on the splitter.
     *
     * Splits the keys using the given splitter and constructs an EntityTree based
     * on the entities extracted from the keys.
     *
     * @param data             the map
     * @param hierarchySplitter the splitter for string (path) entries.
     * @param <V>              the value type
     * @return the structured entity tree, result of splitting the map keys and associating to the
     * corresponding values. V blonging to the same hierarchical group (based on the parallelle path) are
     * automatically arranged closely related in the structure, that is in the same Map.
     */
    @Nonnull
    public static <V> EntityTree<String, V> split(Map<String, V> data, Splitter hierarchySplitter) {
        return split(data, hierarchySplitter(hierarchySplitter));
    }

    /**
     * Splits the keys using the provided hierarchy splitter function and constructs an EntityTree based
     * on the entities extracted from the keys.
     *
     * @param data          the map
     * @param hierarchySplitter the hierarchy splitter function. As input for it's first argument,
     *                          it takes a key of type K and splits into a sequence of elements of type K.
     * @param <K>           the key type
     * @param <V>           the value type
     * @return the structure entity tree, result of splitting the map keys and associating to the
     * corresponding values. V blonging to the same hierarchical group (based on the parallelle path) are
     * automatically arranged closely related in the structure, that is in the same Map.
     */
    @Nonnull
    public static <K, V> EntityTree<K, V> split(Map<K, V> data, Function<? super K, ? extends Iterable<? extends K>> hierarchySplitter) {
        // Triples are applied in the entry order of the map, so an insertion-ordered map keeps its
        // order in the tree.
        return EntityTreeImpl.create(tripelise(hierarchySplitter, data.entrySet()));
    }

    @Nonnull
    private static <V, K> List<Tuple3<List<K>, K, V>> tripelise(Function<? super K, ? extends Iterable<? extends K>> hierarchySplitter, Set<Map.Entry<K, V>> entries) {
        // Scoped to one split call: equal paths share one list instance and equal property keys
        // share one key instance across all entries.
        final Interner<List<K>> paths = Interners.newStrongInterner();
        final Interner<K> props = Interners.newStrongInterner();

        // Exactly one triple per entry, so the size is known up front.
        IPILists.SafeListBuilder<Tuple3<List<K>, K, V>> triples = IPILists.safeList(Iterables.size(entries));
        for (Map.Entry<K, V> entry : entries) {
            Tuple3<List<K>, K, V> pathAndProp = tripelise(paths, props, hierarchySplitter, entry);
            triples.add(pathAndProp);
        }
        return triples.build();
    }

    @Nonnull
    private static <K, V> Tuple3<List<K>, K, V> tripelise(final Interner<List<K>> paths, final Interner<K> props,
                                                         Function<? super K, ? extends Iterable<? extends K>> hierarchySplitter, Map.Entry<K, V> entry) {
        K key = entry.getKey();
        V val = entry.getValue();

        // Copied once so the splitter result is read a single time and the sub list taken below is
        // immutable.
        List<K> segments = ImmutableList.<K>copyOf(hierarchySplitter.apply(key));
        int n = segments.size();

        // Zero segments: the original key is kept as is and not interned.
        if (n == 0) {
            // no segments: the key is used as is
            return Tuples.triple(ImmutableList.<K>of(), key, val);
        }
        if (n == 1) {
            // top level key
            return Tuples.triple(ImmutableList.<K>of(), props.intern(segments.get(0)), val);
        }

        // The last segment is the property and the rest is the path, e.g. segments [a, b, c] give
        // propPos 2, path [a, b] and property c.
        int propPos = n - 1;

        List<K> path = paths.intern(segments.subList(0, propPos));
        K prop = props.intern(segments.get(propPos));
        return Tuples.triple(path, prop, val);
    }

    @Nonnull
    private static Function<Iterable<?>, String> pathReducer(final Joiner pathJoiner) {
        // Example: a value stored under the null key inside entity a (path [a, null]) joins to
        // "a", next to "a.b" for a sibling property b.
        final Joiner j = pathJoiner.skipNulls();
        return new Function<Iterable<?>, String>() {
            @Override
            public String apply(Iterable<?> path) {
                assert path != null;
                return j.join(path);
            }
        };
    }

    /**
     * Collects all entries of an EntityTree in a list of Pairs, each of which associates a AbstractPath of names to a leaf Value.
     * <p>
     * The path elements are joined with a point ('.') to a single key.
     *
     * @param tree the tree to collect from
     * @param <V>  the type of the values of the tree to retrieve
     * @return the list of pairs of keys (build from the reduced list of keys) and values
     */
    @Nonnull
    public static <V> List<Tuple2<String, V>> keyValuePairs(EntityTree<?, V> tree) {
        return collectProperties(tree, STRING_PATH_REDUCER);
    }

    /**
     * Collects all entries of an EntityTree in a list of Pairs, each of which associates a AbstractPath of names to a leaf Value.
     * <p>
     * The reducer is used to concatenate the key list to a single key.
     *
     * @param tree        the tree to collect from
     * @param pathReducer the joiner to concatenate the path elements to a single key
     * @param <V>         the type of the values of the tree to retrieve
     * @return the list of pairs of keys (build from the reduced list of keys) and values
     */
    @Nonnull
    public static <V> List<Tuple2<String, V>> keyValuePairs(EntityTree<?, V> tree, Joiner pathReducer) {
        return collectProperties(tree, pathReducer(pathReducer));
    }

    /**
     * Collects all entries of an EntityTree in a list of Pairs, each of which associates a AbstractPath of names to a leaf Value.
     * <p>
     * The reducer is used to concatenate the key list to a single key.
     *
     * @param tree        the tree to collect from
     * @param pathReducer the reducer of the list of path elements to a single key
     * @param <K>         the type of the keys created by the reducer function
     * @param <U>         the key type of the tree to retrieve
     * @param <V>         the value type of the tree to retrieve
     * @return the list of pairs of keys (build from the reduced list of keys) and values
     */
    @Nonnull
    public static <K, U, V> List<Tuple2<K, V>> collectProperties(EntityTree<U, V> tree, final Function<? super List<? extends U>, K> pathReducer) {
        // Lists.transform returns a view, so the reducer runs again on each element access rather
        // than once here.
        return Lists.transform(collectProperties(tree), new Function<Tuple2<List<U>, V>, Tuple2<K, V>>() {
            @Override
            public Tuple2<K, V> apply(Tuple2<List<U>, V> entry) {
                assert entry != null;
                K key = pathReducer.apply(entry.getFirst());
                V value = entry.getSecond();
                return KeyValuePair.kv(key, value);
            }
        });
    }

    /**
     * Collects all entries of an EntityTree in a list of Pairs, each of which associates a AbstractPath of names to a leaf Value.
     * <p>
     * The reducer is used to concatenate the key list to a single key.
     *
     * @param tree        the tree to collect from
     * @param keyFun      transforms each key of the hierarchical/nested tree into a (progressively increasing) key element.
     * @param pathReducer the reducer of the list of path elements to a single key
     * @param <K>         the transformed intermediate key elements
     * @param <P>         the type of the keys created from the reducer function
     * @param <U>         the key type of the tree to retrieve
     * @param <V>         the value type of the tree to retrieve
     * @return the list of pairs of keys (build from the reduced list of keys) and values
     */
    @Nonnull
    public static <K, P, U, V> List<Tuple2<P, V>> collectProperties(EntityTree<U, V> tree, final Function<? super U, ? extends K> keyFun, final Function<? super List<? extends K>, P> pathReducer) {
        // The key function is applied lazily to each path element before the reducer sees the
        // list.
        return Lists.transform(collectProperties(tree), new Function<Tuple2<List<U>, V>, Tuple2<P, V>>() {
            @Override
            public Tuple2<P, V> apply(Tuple2<List<U>, V> entry) {
                assert entry != null;
                P key = pathReducer.apply(Lists.transform(entry.getFirst(), keyFun));
                V value = entry.getSecond();
                return KeyValuePair.kv(key, value);
            }
        });
    }

    /**
     * Collects all entries of an EntityTree in a list of Pairs, each of which associates a list of keys representing the path to a leaf to its value.
     *
     * @param tree the tree to collect from
     * @param <K>  the type of the keys of the tree to retrieve
     * @param <V>  the type of the values of the tree to retrieve
     * @return the list of pairs of keys and values
     */
    @Nonnull
    public static <K, V> List<Tuple2<List<K>, V>> collectProperties(EntityTree<K, V> tree) {
        // The result order is this: entries of each sub-entity appear at that entity's key
        // position, while all direct property values of this level are grouped at the position of
        // the first one. Example: keys x (value), y (entity), z (value) yield x, z, then the
        // entries of y. Keys whose entry has no right value present are skipped.
        Set<K> keys = tree.getKeys();
        int numKeys = keys.size();
        List<List<Tuple2<List<K>, V>>> parts = Lists.newArrayListWithCapacity(numKeys);
        List<Tuple2<List<K>, V>> localValues = null;
        for (K key : keys) {
            Either<EntityTree<K, V>, V> entry = tree.get(key);
            Optional<EntityTree<K, V>> subEntity = entry.getLeftValue();
            if (subEntity.isPresent()) {
                //recursively collect from subEntity
                parts.add(augmentKeyPath(key, collectProperties(subEntity.get())));
            } else {
                //add local values memoising the list
                if (entry.getRightValue().isPresent()) {
                    if (localValues == null) {
                        // The keys still to be visited bound how many local values can follow.
                        localValues = Lists.newArrayListWithCapacity(numKeys - parts.size());
                        parts.add(localValues);
                    }
                    // Each path starts as a one-element LinkedList so that parent levels can
                    // prepend their keys in place.
                    localValues.add(KeyValuePair.kv(cons(key, null), entry.getRightValue().get()));
                }
            }
        }
        return IPILists.concat(parts);
    }

    @Nonnull
    private static <K, V> List<Tuple2<List<K>, V>> augmentKeyPath(K key, List<Tuple2<List<K>, V>> pathsAndValues) {
        // Relies on every path being a LinkedList, which holds for paths built by
        // collectProperties, so cons changes it in place and the returned list need not be used.
        // Each level prepends its own key, giving root-first paths such as [a, b, c].
        for (Tuple2<List<K>, V> pathAndValue : pathsAndValues) {
            // the paths are linked lists, so cons prepends the key in place
            //noinspection ResultOfMethodCallIgnored
            cons(key, pathAndValue.getFirst());
        }
        return pathsAndValues;
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    private static <T> List<T> cons(@Nullable final T head, @Nullable final List<T> tail) {
        if (tail == null) {
            LinkedList<T> singleton = Lists.newLinkedList();
            singleton.add(head);
            return singleton;
        }
        // A LinkedList tail is changed in place and returned. Any other list is copied first,
        // leaving the caller's list untouched, so in that case only the returned list holds the
        // new head.
        LinkedList<T> t = tail instanceof LinkedList ? (LinkedList<T>) tail : Lists.newLinkedList(tail);
        t.addFirst(head);
        return t;
    }

    /**
     * Turn all sub maps of a map tree (root entity) to nested maps.
     *
     * @param <K> the key type
     * @param <V> the value type
     * @param <W> the type of the unified values
     * @return the function
     * @see #toNestedMaps(EntityTree)
     */
    @Nonnull
    public static <K, V, W> Function<? extends EntityTree<K, V>, Map<K, W>> toNestedMaps() {
        return Casting.cast(TO_NESTED_MAP);
    }

    /**
     * Turn all sub maps of a map tree (root entity) to nested maps.
     *
     * @param tree the entity tree
     * @param <K> the key type
     * @param <V> the value type
     * @param <W> the type of the unified values
     * @return the nested maps
     * @see #toNestedMaps()
     */
    @Nonnull
    public static <K, V, W> Map<K, W> toNestedMaps(EntityTree<K, V> tree) {
        // Copies into a LinkedHashMap so the result is a detached map in the tree's key order.
        // Nested entities become nested maps by the same copying recursion.
        Map<K, Object> m = Maps.newLinkedHashMap();
        m.putAll(lazyRemoveEither(tree));
        return Casting.cast(m);
    }

    @Lazy
    private static <K, V> Map<K, Object> lazyRemoveEither(EntityTree<K, V> tree) {
        // A view: entity values are turned into nested maps on each read through TO_NESTED_MAP,
        // and plain values pass through unchanged.
        Function<EntityTree<K,V>,Object> recurse = Casting.cast(TO_NESTED_MAP);
        Function<Object, Object> id = Fun.identity();
        return Maps.transformValues(tree, Either.either(recurse, id));
    }

    /**
     * Consu lets a triple (path, key, value) be fed in as one property insert.
     */
    private static class EntityTreeImpl<K, V> extends ForwardingMap<K, Either<EntityTree<K, V>, V>> implements EntityTree<K, V>, Consu<Tuple3<List<K>, K, V>> {
        private final Map<K, Either<EntityTree<K, V>, V>> delegate;

        EntityTreeImpl() {
            // Insertion order is preserved. Replacing the value of an existing key keeps its
            // position, so a property turned into an entity stays where it was.
            this.delegate = Maps.newLinkedHashMap();
        }

        @Override
        protected Map<K, Either<EntityTree<K, V>, V>> delegate() {
            return this.delegate;
        }

        @Override
        public Set<K> getKeys() {
            return keySet();
        }

        @Nullable
        @Override
        public Either<EntityTree<K, V>, V> getValue(K key) {
            return get(key);
        }

        @Override
        public void setValue(K key, @Nullable Either<EntityTree<K, V>, V> value) {
            put(key, value);
        }

        @Override
        public void setValues(Map<? extends K, ? extends Either<EntityTree<K, V>, V>> mapping) {
            putAll(mapping);
        }

        @Override
        public Map<K, Optional<EntityTree<K, V>>> getEntities() {
            return Either.lefts(delegate());
        }

        @Nonnull
        @Override
        public EntityTree<K, V> putEntityAt(Iterable<K> pathToSubEntity, K key, EntityTree<K, V> entity) {
            this.at(pathToSubEntity).putEntity(key, entity);
            return this;
        }

        @Override
        public Map<K, Optional<V>> getProperties() {
            return Either.rights(delegate());
        }

        @Nonnull
        @Override
        public EntityTree<K, V> putPropertyAt(Iterable<K> pathToSubEntity, K key, V value) {
            this.at(pathToSubEntity).putProperty(key, value);
            return this;
        }

        @Nonnull
        @Override
        public EntityTree<K, V> putPropertiesAt(Iterable<K> pathToSubEntity, Map<? extends K, ? extends V> keyValues) {
            EntityTreeImpl<K, V> tgt = this.at(pathToSubEntity);
            for (Entry<? extends K, ? extends V> kv : keyValues.entrySet()) {
                tgt.putProperty(kv.getKey(), kv.getValue());
            }
            return this;
        }

        @Nonnull
        @Override
        public EntityTree<K, V> putPropertiesAt(Iterable<K> pathToSubEntity, Iterable<? extends Tuple2<? extends K, ? extends V>> keyValues) {
            EntityTreeImpl<K, V> tgt = this.at(pathToSubEntity);
            for (Tuple2<? extends K, ? extends V> kv : keyValues) {
                tgt.putProperty(kv.getFirst(), kv.getSecond());
            }
            return this;
        }

        @Nonnull
        @Override
        public EntityTreeImpl<K, V> at(Iterable<K> path) {
            // An empty path resolves to this node. Otherwise each key is resolved or created one
            // level down, recursing once per path element.
            if (Iterables.isEmpty(path)) {
                return this;
            }
            return getOrCreate(Iterables.getFirst(path, null)).at(Iterables.skip(path, 1));
        }

        @Nonnull
        private EntityTreeImpl<K, V> getOrCreate(K key) {
            // A missing key gets a new empty entity. A property at the key is replaced by an
            // entity holding the old value under the null key. An existing entity must be an
            // EntityTreeImpl, or the cast below fails.
            Either<EntityTree<K, V>, V> val = get(key);
            if (val == null) {
                return createSubEntity(key);
            }
            Optional<V> existingPropertyValue = val.getRightValue();
            if (existingPropertyValue.isPresent()) {
                //make existing property a sub entity
                return createSubEntity(key).putProperty(null, existingPropertyValue.get());
            }
            //noinspection unchecked
            return (EntityTreeImpl<K, V>) Casting.cast(val.getLeftValue().get());
        }

        @Nonnull
        private EntityTreeImpl<K, V> createSubEntity(K key) {
            // The new entity is stored before it is returned, so later puts on it show up in this
            // tree.
            EntityTreeImpl<K, V> e = new EntityTreeImpl<K, V>();
            putEntity(key, e);
            return e;
        }

        @Nonnull
        private EntityTree<K, V> putEntity(K key, EntityTree<K, V> entity) {
            // Overwrites whatever the key held, property or entity, without merging.
            put(key, Either.left(entity));
            return this;
        }


        /**
         * Returns this node, not the sub-entity used as target, so chained calls stay at this
         * level. If the key already holds an entity, the value goes under that entity's null key
         * instead of replacing the entity.
         */
        @Nonnull
        private EntityTreeImpl<K, V> putProperty(@Nullable K key, V value) {
            //if property is put in a key for which an entity exists, return the entity as target for that key==null
            EntityTreeImpl<K, V> useSub = useSubEntityTarget(key);
            EntityTreeImpl<K, V> e = useSub == null ? this : useSub;
            K k = useSub == null ? key : null;
            e.put(k, Either.right(value));
            return this;
        }

        /**
         * Null when the key is absent or holds a property.
         */
        @CheckForNull
        private EntityTreeImpl<K, V> useSubEntityTarget(K key) {
            Either<EntityTree<K, V>, V> existing = get(key);
            if (existing != null) {
                Optional<EntityTree<K, V>> existingSubEntity = existing.getLeftValue();
                if (existingSubEntity.isPresent()) {
                    return Casting.cast(existingSubEntity.get());
                }
            }
            return null;
        }

        @Override
        public void accept(Tuple3<List<K>, K, V> triple) {
            // Same rules as putPropertyAt: missing entities on the path are created and properties
            // on it become entities.
            putPropertyAt(triple.getFirst(), triple.getSecond(), triple.getThird());
        }

        @Nonnull
        public static <K, V> EntityTree<K, V> create(Iterable<? extends Tuple3<List<K>, K, V>> triples) {
            // Triples are applied in iteration order, so a later triple with the same path and key
            // overwrites an earlier one.
            EntityTreeImpl<K, V> result = new EntityTreeImpl<K, V>();
            for (Tuple3<List<K>, K, V> triple : triples) {
                result.accept(triple);
            }
            return result;
        }
    }

    public interface EntityTree<K, V> extends Map<K, Either<EntityTree<K, V>, V>>, Mapping<K, Either<EntityTree<K, V>, V>> {

        /**
         * Get the tree below the sub-entity identified by the specified path of keys.
         *
         * @param path the path to the sub-entity
         * @return the resulting tree
         */
        @Nonnull
        EntityTree<K, V> at(Iterable<K> path);

        /**
         * @return the map of sub entities keyed by their names
         */
        @Nonnull
        Map<K, Optional<EntityTree<K, V>>> getEntities();

        /**
         * Add sub-entity relative to a tree below the sub-entity identified by the specified path of keys.
         *
         * @param pathToSubEntity the path to the sub-entity
         * @param key             the entity name (to be used in the tree of the parent entity)
         * @param entity          the entity value
         * @return this
         */
        @Nonnull
        EntityTree<K, V> putEntityAt(Iterable<K> pathToSubEntity, @Nullable K key, EntityTree<K, V> entity);

        /**
         * Add a property relative to a tree below the sub-entity identified by the specified path of keys.
         *
         * @param pathToSubEntity the path to the sub-entity
         * @param key             the property name (to be used in the tree of the parent entity)
         * @param value           the property value
         * @return this
         */
        @Nonnull
        EntityTree<K, V> putPropertyAt(Iterable<K> pathToSubEntity, @Nullable K key, V value);

        /**
         * Add properties relative to a tree below the sub-entity identified by the specified path of keys.
         *
         * @param pathToSubEntity the path to the sub-entity
         * @param keyValues       the map of properties
         * @return this
         * @see #putPropertiesAt(Iterable, Iterable)
         */
        @Nonnull
        EntityTree<K, V> putPropertiesAt(Iterable<K> pathToSubEntity, Map<? extends K, ? extends V> keyValues);

        /**
         * Add properties relative to a tree below the sub-entity identified by the specified path of keys.
         *
         * @param pathToSubEntity the path to the sub-entity
         * @param keyValues       the list of properties
         * @return this
         * @see #putPropertiesAt(Iterable, Map)
         */
        @Nonnull
        EntityTree<K, V> putPropertiesAt(Iterable<K> pathToSubEntity, Iterable<? extends Tuple2<? extends K, ? extends V>> keyValues);

        /**
         * @return the map of properties keyed by their names
         */
        @Nonnull
        Map<K, Optional<V>> getProperties();

    }

}
