/*
 * Holds an ordered, list-backed sequence of key-value pairs, plus an optional nested list of
 * metadata pairs, and can validate, canonicalize and sort its keys against a key path syntax. The
 * overridden mutators (add, remove, clear and their bulk forms) all pass through mutated, which
 * clears the recorded syntax. The map views behind getDataMap, asMap, getKeys and getValue
 * therefore refuse changed data until normalization runs again, except when an empty list asks for
 * a snapshot or is immutable. Normalization parses each key and rejects unparsable or noncanonical
 * ones. It then sorts by the parsed form and rebuilds the pairs with PropKey keys.
 * getImmutableCopy copies data and metadata recursively into immutable form, and an empty copy is
 * a shared singleton.
 */
package ch.ipi.esv.util.type.prop;

import static ch.ipi.esv.util.type.collection.Fun.compose;
import static ch.ipi.esv.util.type.collection.Fun.identity;
import static ch.ipi.esv.util.type.tuple.KeyValuePair.kv;
import static ch.ipi.esv.util.type.tuple.Tuples.getter;
import static ch.ipi.esv.util.type.tuple.Tuples.pair;
import static ch.ipi.esv.util.type.tuple.Tuples.tuple2Builder;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.MetadataHolder;
import ch.ipi.esv.util.type.annotation.Framework;
import ch.ipi.esv.util.type.annotation.FrameworkConvention;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.collection.IPIConsumers;
import ch.ipi.esv.util.type.collection.IPISets;
import ch.ipi.esv.util.type.collection.Mapping;
import ch.ipi.esv.util.type.prop.PropKeys.DimensionType;
import ch.ipi.esv.util.type.prop.PropKeys.KeyPathSyntax;
import ch.ipi.esv.util.type.prop.PropKeys.PropKey;
import ch.ipi.esv.util.type.tuple.KeyValuePair;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple3;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/** a list of key value pairs that may carry metadata */
@NotThreadSafe
public class KeyValueList<V>               // list of pairs
        extends ForwardingList<Tuple2<? extends CharSequence, ? extends V>>  // Collection<Tuple2<K, V>>
        implements RandomAccess,
                   MetadataHolder<KeyValueList<V>>,   // attached metadata
                   Serializable,
                   Mapping<CharSequence, V> {         // map view: key -> value
  
  /**
   * Names of the two entries in the map built by asMap(boolean); the metadata entry is present
   * only when metadata holds pairs.
   */
  public static final String   METADATA_KEY = "meta";
  public static final String     DATA_KEY   = "data";
  
  /**
   * Multiplier that combines the data hash and the metadata hash in hashCode.
   */
  private static final int HASHING_CONSTANT = 31;
  
  private static final long serialVersionUID = 54491265726L;


  /**
   * Fluent builder bound to one list: each call forwards to the wrapped KeyValueList and returns
   * this collector, so added pairs are visible through get() at once, without copying.
   */
  public static class Collector<V> extends IPIConsumers.ItemCollectingSupport<Tuple2<? extends CharSequence, ? extends V>, Collector<V>> implements Supplier<KeyValueList<V>>, MetadataHolder<Collector<V>> {

    private final KeyValueList<V> kvl;

    protected Collector(KeyValueList<V> keyValueList) {
      kvl = keyValueList;
    }

    /** add key-value pair -- convenience alternative to {@link #add(Tuple2)} */
    @Nonnull
    public Collector<V> add(CharSequence key, V value) {
      // Goes through KeyValueList.add(CharSequence, V), which wraps the key as a PropKey and
      // clears the normalization mark.
      kvl.add(key, value);
      return self();
    }

    @Override
    public Collector<V> add(Tuple2<? extends CharSequence, ? extends V> item) {
      kvl.add(item);
      return self();
    }

    /** clear key-value pair list; indirectly erase all entries */
    @Nonnull
    public Collector<V> clear() {
      kvl.clear();
      return self();
    }

    public int size() { return kvl.size(); }

    @Override public KeyValueList<V> get() { return kvl; }

    @Override
    public Collector<V> getMetadata() {
      // Returns a new collector over the wrapped list's metadata, creating that metadata list on
      // first use; pairs added through it land directly in the metadata.
      return kvl.getMetadata().getCollector();
    }

    public boolean isMutable() { return kvl.isMutable(); }

    @Nonnull
    public KeyValueList<V> getMutableCopy() {
      return kvl.getMutableCopy();
    }

    @Nonnull
    public KeyValueList<V> getImmutableCopy() {
      return kvl.getImmutableCopy();
    }

    @Nonnull
    public Map<String, Map<CharSequence, V>> asMap() {
      return kvl.asMap();
    }

  }
  
  /* --- fields ---------------------------------------------------------------------------------- */

  /** syntax the data was last normalized with; reset on mutation */
  @CheckForNull
  private transient          PropKeys.KeyPathSyntax normalizedWith = null;
  
  /**
   * Backing list; it stays null until delegate() first needs a writable list, so empty lists
   * allocate nothing. Normalization replaces it with a new list object.
   */
  @CheckForNull private      List<Tuple2<? extends CharSequence, ? extends V>>     data        = null;
  
  /**
   * Nested metadata pairs; null until getMetadata() is first called. hasMetadata treats an empty
   * metadata list the same as an absent one.
   */
  @CheckForNull private      KeyValueList<V>                                       metadata    = null;
  
  /* --- genesis --------------------------------------------------------------------------------- */
  
  protected KeyValueList() {
    this(null, null, null);
  }

  /**
   * Stores the given list by reference without copying, so the caller hands over a list this
   * object will then read and change.
   */
  protected KeyValueList(@Nullable List<Tuple2<? extends CharSequence, ? extends V>> data, @Nullable KeyValueList<V> metadata, @Nullable PropKeys.KeyPathSyntax normalizedWith) {
    this.data = data;
    this.metadata = metadata;
    this.normalizedWith = normalizedWith;
  }

  /* --- def: constructions ------------------------------------------------------------------------ */

  @Nonnull
  public static <V> KeyValueList<V> empty() {
    return new KeyValueList<V>();
  }

  @Nonnull
  public static <V> Collector<V> collector() {
    return KeyValueList.<V>empty().getCollector();
  }

  @Nonnull
  public static <V> KeyValueList<V> copyOf(Iterable<? extends Tuple2<? extends CharSequence, ? extends V>> keyValuePairs) {
    // An immutable KeyValueList is returned unchanged because it cannot change later. Any other
    // source, including a mutable KeyValueList, is copied pair by pair into a new unnormalized
    // list, and only its data pairs are copied, since iteration yields no metadata.
    if (keyValuePairs instanceof KeyValueList) {
      KeyValueList<V> kvl  = Casting.cast(keyValuePairs);
      if (!kvl.isMutable()) return kvl;
    }
    return KeyValueList.<V>collector().addAll(keyValuePairs).get();
  }

  /* --- dec: constructions ------------------------------------------------------------------------ */

  @Nonnull
  public KeyValueList<V> getMutableCopy() {
    // Shallow copy: the pair objects are shared but the list is new, so adding to either side
    // later leaves the other alone; empty data becomes null and is allocated lazily in the copy.
    List<Tuple2<? extends CharSequence, ? extends V>> d = hasData() ? Lists.newArrayList(readOnlyDelegate()) : null;
    // Metadata is copied recursively, and the normalization mark carries over because the content
    // is unchanged.
    KeyValueList<V> m = hasMetadata() ? getMetadata().getMutableCopy() : null;
    return new KeyValueList<V>(d, m, normalizedWith);
  }

  @Nonnull
  public KeyValueList<V> getImmutableCopy() {
    // With neither data nor metadata the shared empty singleton is returned, so all empty
    // immutable copies are the same instance.
    return hasDataOrMetadata() ? new ImmutableKeyValueList<V>(this) : EmptyImmutableKeyValueList.<V>create();
  }

  /* --- field internals -------------------------------------------------------------------------- */
 
  @Override
  protected List<Tuple2<? extends CharSequence, ? extends V>> delegate() {
    // Allocates the backing list on first call; this is the writable access that ForwardingList's
    // methods use when the mutators below call super.
    List<Tuple2<? extends CharSequence, ? extends V>> d = data;
    if (d == null) data = d = newArrayList();
    return d;
  }

  @Nonnull
  protected List<Tuple2<? extends CharSequence, ? extends V>> readOnlyDelegate() {
    List<Tuple2<? extends CharSequence, ? extends V>> d = data;
    // Read access never allocates: a missing list reads as a fixed empty list and a present one
    // through an unmodifiable wrapper. A view taken before the first add therefore stays empty.
    return d == null ? emptyList() : unmodifiableList(d);
  }

  /**
   * Shared hook of the overridden mutators: a change invalidates the recorded syntax, so the map
   * views throw until normalize runs again. The immutable subclasses override it to throw.
   */
  protected <X> X mutated(@Nullable X retVal) {
    normalizedWith = null;
    return retVal;
  }

  protected boolean conditionalMutated(boolean modified) {
    // Only a change that actually happened clears the mark; e.g. removing an absent pair returns
    // false and a normalized list stays normalized.
    return modified ? mutated(Boolean.valueOf(modified)) : false;
  }

  /* --- inspecting ------------------------------------------------------------------------------- */
  
  @Override
  public boolean isEmpty() { return readOnlyDelegate().isEmpty(); }

  @Override
  public int size() { return readOnlyDelegate().size(); }

  /**
   * Reads the field directly so that checking never allocates the backing list.
   */
  public boolean hasData() { return data != null && !data.isEmpty(); }

  /**
   * An empty metadata list counts as none, so equals, hashCode, asMap and normalization ignore it.
   */
  public boolean hasMetadata() { return metadata != null && !metadata.isEmpty(); }

  protected boolean hasDataOrMetadata() { return hasData() || hasMetadata(); }
  
  /* --- def: getter ------------------------------------------------------------------------------ */
  
  @Override
  public KeyValueList<V> getMetadata() {
    // Creates and keeps an empty mutable metadata list on first access so that callers can add to
    // the result; check hasMetadata() first to avoid allocating.
    KeyValueList<V> d = metadata;
    if (d == null) metadata = d = KeyValueList.<V>empty();
    return d;
  }

  @Nonnull
  public KeyValueList<V> useAsMetadata() {
    // Makes this list the metadata of a new list that has no data and no mark; this list is
    // shared, not copied.
    return new KeyValueList<V>(null, this, null);
  }

  @Lazy @Nonnull
  public List<CharSequence> keys() { return keys(readOnlyDelegate()); }

  @Lazy @Nonnull
  private static <K> List<K> keys(@Nullable List<? extends Tuple2<? extends K, ?>> pairs) {
    // Read-only projection of each pair's first component over the list passed in; a null input
    // gives an empty immutable list.
    return pairs == null ? ImmutableList.<K>of() : Lists.transform(pairs, getter(Tuple2.class, 0)); // akin to Fst
  }

  /**
   * Read-only projection of each pair's second component over the list that readOnlyDelegate
   * returns at call time.
   */
  @Lazy @Nonnull
  public List<V> values() { return Lists.transform(readOnlyDelegate(), getter(Tuple2.class, 1)); } // akin to Snd

  /* --- dec: setter ------------------------------------------------------------------------------ */

  @Nonnull
  public KeyValueList<V> add(CharSequence key, @Nullable V value) {
    // The key is wrapped with PropKey.create before storing; the method returns this instead of a
    // boolean so that calls can be chained.
    add(kv(PropKey.create(key), value));
    return this;
  }
  
  @Override public boolean add(Tuple2<? extends CharSequence, ? extends V> element) {
    return conditionalMutated(super.add(element));
  }

  @Override public void add(int index, Tuple2<? extends CharSequence, ? extends V> element) {
    // List.add(int, E) reports nothing, so the mark is cleared unconditionally.
    super.add(index, element);
    mutated(null);
  }
  
  @Override  // addAll(c) of Collection is addAll(size,c) of List
  public boolean addAll(Collection<? extends Tuple2<? extends CharSequence, ? extends V>> collection) {
    return conditionalMutated(super.addAll(collection));
  }
  
  @Override public boolean addAll(int index, Collection<? extends Tuple2<? extends CharSequence, ? extends V>> elements) {
    return conditionalMutated(super.addAll(index, elements));
  }
  
  @Override public boolean remove(Object object) {
    return conditionalMutated(super.remove(object));
  }

  @Override public Tuple2<? extends CharSequence, ? extends V> remove(int index) {
    // Removing by index either changes the list or throws first, so the mark is cleared without a
    // check.
    return mutated(super.remove(index));
  }

  @Override public boolean removeAll(Collection<?> collection) {
    return conditionalMutated(super.removeAll(collection));
  }

  @Override public boolean retainAll(Collection<?> collection) {
    return conditionalMutated(super.retainAll(collection));
  }
  
  @Override public void clear() {
    // Clears the mark even when the list was already empty.
    super.clear();
    mutated(null);
  }
  
  /* --- def: iteration getters ------------------------------------------------------------------- */

  @Override public Iterator<Tuple2<? extends CharSequence, ? extends V>> iterator() {
     // Iterators come from the unmodifiable view, so Iterator.remove and ListIterator.set/add
     // throw UnsupportedOperationException instead of changing data behind mutated().
     return readOnlyDelegate().iterator();
  }

  @Override public ListIterator<Tuple2<? extends CharSequence, ? extends V>> listIterator() {
    return readOnlyDelegate().listIterator();
  }

  @Override public ListIterator<Tuple2<? extends CharSequence, ? extends V>> listIterator(int index) {
    return readOnlyDelegate().listIterator(index);
  }

  /* --- dec: equality/hash ----------------------------------------------------------------------- */
  
  @Override
  public boolean equals(Object other) {
    // Two KeyValueLists are equal when both or neither have data and both or neither have
    // metadata, and the present parts match element by element; an empty list equals one whose
    // list was never allocated.
    if (this == other) return true;
    if (other == null) return false;
    boolean hasData = hasData(), hasMeta = hasMetadata();
    if (other instanceof KeyValueList) {
      KeyValueList<V> o = Casting.cast(other);
      return hasData == o.hasData()
          && hasMeta == o.hasMetadata()
          && (!hasMeta || getMetadata().equals(o.getMetadata()))
          && (!hasData || Iterables.elementsEqual(readOnlyDelegate(), o.readOnlyDelegate()));
    } else {
      // Against other objects: without metadata the data compares as a plain List, e.g. pairs a=1,
      // b=2 equal an ArrayList of the same two pairs. With metadata the other side must be a
      // MetadataHolder with equal metadata.
      if (!hasMeta
          || (other instanceof MetadataHolder
                  && getMetadata().equals(((MetadataHolder) other).getMetadata())))
        return readOnlyDelegate().equals(other); // attempt to match data
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    int h = 1;
    // Absent parts hash as 0, mirroring how equals treats empty and missing parts alike; with
    // neither part, h = 31 * (31 * 1 + 0) + 0 = 961.
    h = HASHING_CONSTANT * h + (hasData()     ? readOnlyDelegate().hashCode()  : 0);
    h = HASHING_CONSTANT * h + (hasMetadata() ? getMetadata().hashCode() : 0);
    return h;
  }
  
  /* --- ex1: to string --------------------------------------------------------------------------- */
  
  @Override
  public String toString() { return readOnlyDelegate().toString(); }
  
  /* --- bonus i: normalization ------------------------------------------------------------------- */
  
  public boolean isNormalized() {
    // Uses whatever syntax PropKeys.DEFAULT_SYNTAX supplies at call time.
    return isNormalized(PropKeys.DEFAULT_SYNTAX.get());
  }
  
  /** whether this list (and its metadata) was normalized with the given syntax */
  public boolean isNormalized(KeyPathSyntax syntax) {
    // The syntax is compared by identity, and metadata must carry the same mark; a list changed
    // since normalization has a null mark and fails.
    return syntax != null && normalizedWith == syntax && (!hasMetadata() || getMetadata().isNormalized(syntax));
  }
    
  @Nonnull
  public KeyValueList<V> normalize() { return normalize(false); }
  
  @Nonnull
  public KeyValueList<V> normalize(boolean allowDuplicates) {
    return normalizeWith(PropKeys.DEFAULT_SYNTAX.get(), allowDuplicates);
  }

  @Nonnull
  public KeyValueList<V> normalizeWith(KeyPathSyntax syntax, boolean allowDuplicates) {
    /* I. normalization */
    if (hasMetadata()) getMetadata().normalizeWith(syntax, allowDuplicates);
    // Metadata is normalized first, then data. The mark is written only after both succeed, so if
    // data validation throws, the mark keeps its old value even though the metadata may already be
    // rewritten. The mark is set directly, not through mutated(), so immutable lists can still be
    // normalized.
    normalizeDataWith(syntax, allowDuplicates);

    /* II. register */
    normalizedWith = syntax;
    return this;
  }

  /* --- bonus ii: validation, processing routines ------------------------------------------------ */
  
  private  void normalizeDataWith(KeyPathSyntax syntax, boolean allowDuplicates) {
    // Empty data has nothing to check and is left as is; the caller still records the mark.
    if (hasData()) {
      // Produces a new list sorted by parsed key with PropKey keys, or throws
      // IllegalArgumentException naming every bad key.
      List<KeyValuePair<PropKey, V>> normalized = validateSortAndNormalizeWith(syntax, delegate());
      // Depends on the sort: equal keys end up adjacent, so a linear neighbour check is enough.
      if (!allowDuplicates) ensureUniqueKeys(normalized);
      // Mutable lists keep the fresh ArrayList from unzip; immutable ones receive an ImmutableList
      // copy so that they stay unmodifiable.
      if (isMutable()) data = Casting.cast(normalized);
      else data = Casting.cast(ImmutableList.copyOf(normalized));
    }
  }
  
  private static <K extends Comparable<K>> void ensureUniqueKeys(List<? extends Tuple2<K, ?>> sortedTuples) {
    List<K> keys = keys(sortedTuples);
    if (hasDuplicates(keys)) { // look for duplicate values (it is assumed the list is sorted)
      // Reached only on failure: counts each key so that the message names only repeated ones.
      // E.g. keys [a, b, b] give a:1 and b:2; a is removed and the message reads "duplicate keys
      // detected: [b x 2]".
      LinkedHashMultiset<K> multiset = LinkedHashMultiset.create(keys);
      for (K key : keys) if (multiset.count(key) == 1) multiset.remove(key);
      throw new IllegalStateException("duplicate keys detected: " + multiset);
    }
  }

  private static boolean hasDuplicates(Iterable<?> sorted) {
    // Compares each item only with its predecessor, so it needs input in which equal items are
    // adjacent.
    Object previous = null;
    for (Object item : sorted)
      if (Objects.equals(previous, item)) return true;
      else previous = item;
    return false;
  }

  @Nonnull
  private static <V> List<KeyValuePair<PropKey, V>>
          validateSortAndNormalizeWith(KeyPathSyntax syntax,
                                       Iterable<? extends Tuple2<? extends CharSequence, ? extends V>> pairs) {
    // Pairs each entry with its parsed key, validates all of them, sorts by the parsed form, then
    // drops the parsed keys and rebuilds the pairs. Because the transform is lazy, keys are parsed
    // once during validation and again while sorting.
    return unzip(validateKeys(syntax, FluentIterable.from(pairs).transform(zipWithParsedKeys(syntax)))
                            .toSortedList(sortOnParsedKeys(syntax)));
  }

  @Nonnull
  private static Ordering<Tuple2<Optional<List<Tuple3<String,
          List<Tuple2<        DimensionType,
          Object>>,
          Set<String>>>>, ?>> sortOnParsedKeys(KeyPathSyntax syntax) {
    Function<Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, ?>,
             Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> fst = getter(Tuple2.class, 0);
    // Sorts entries by the syntax's ordering of parsed keys and reads only the first tuple
    // component.
    return syntax.parsedOrdering().onResultOf(fst);
  }

  @Nonnull
  private static <V> FluentIterable<Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Tuple2<? extends CharSequence, ? extends V>>>
          validateKeys(KeyPathSyntax syntax,
                       FluentIterable<Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Tuple2<? extends CharSequence, ? extends V>>> withParsedKeys) {
    // Turns a parsed key back into canonical PropKey text so that it can be compared with the key
    // as written.
    Function<Iterable<? extends Tuple3<String, ? extends Iterable<? extends Tuple2<DimensionType, ?>>, ? extends Iterable<?>>>, PropKey> formatter = syntax.formatter();
    IPISets.SafeSetBuilder<CharSequence> invalidKeys = null;
    IPISets.SafeSetBuilder<Tuple2<PropKey, CharSequence>> noncanonicalKeys = null;
    // Scans every entry before failing, so one exception reports all invalid and noncanonical keys
    // together.
    for (Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Tuple2<? extends CharSequence, ? extends V>> parsedKeyAndKeyValue : withParsedKeys) {
      CharSequence key = parsedKeyAndKeyValue.getSecond().getFirst();
      Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>> parsedKey = parsedKeyAndKeyValue.getFirst();
      if (parsedKey.isPresent()) {
        PropKey canonicalKey = formatter.apply(parsedKey.get());
        // A key that parses but does not equal its formatted form is recorded as an (expected,
        // actual) pair.
        if (canonicalKey != null && !canonicalKey.equals(key)) {
          if (noncanonicalKeys == null) noncanonicalKeys = IPISets.safeSet();
          noncanonicalKeys.add(pair(canonicalKey, key));
        }
      } else {
        // An absent parse means the syntax could not read the key at all.
        if (invalidKeys == null) invalidKeys = IPISets.safeSet();
        invalidKeys.add(key);
      }
    }
    // The message lists the syntax, then the invalid keys, then the noncanonical pairs, each
    // section on its own indented line and only when it has entries.
    if (invalidKeys != null || noncanonicalKeys != null) {
      StringBuilder msg = new StringBuilder("key validation failed:\n  syntax: ").append(syntax).append("\n  ");
      if (invalidKeys != null) {
        msg.append("invalid keys: ").append(invalidKeys.build());
        if (noncanonicalKeys != null) msg.append("\n  ");
      }
      if (noncanonicalKeys != null)
        msg.append("noncanonical keys [expected,actual]: ").append(noncanonicalKeys.build());
      throw new IllegalArgumentException(msg.toString());
    }
    // Returns the same lazy iterable, so the caller's next iteration parses again.
    return withParsedKeys;
  }

  @Nonnull
  private static <V> Function<Tuple2<? extends CharSequence, ? extends V>,
      Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Tuple2<? extends CharSequence, ? extends V>>>
          zipWithParsedKeys(KeyPathSyntax syntax) {
    // Applies the syntax parser to each pair's first component, the key.
    Function<Tuple2<? extends CharSequence, ? extends V>, Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>> parseKey = compose(syntax.parser(),
                                                                                                                                                            getter(Tuple2.class, 0));
    Function<Tuple2<? extends CharSequence, ? extends V>,
                    Tuple2<? extends CharSequence, ? extends V>> id = identity();
    // The combined function maps a pair to a tuple of its parsed key and the unchanged pair.
    return tuple2Builder(parseKey, id);
  }

  @Nonnull
  private static <V> List<KeyValuePair<PropKey, V>>
      unzip(List<Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Tuple2<? extends CharSequence, ? extends V>>> zipped) {
    Function<Tuple2<Optional<List<Tuple3<String, List<Tuple2<DimensionType, Object>>, Set<String>>>>, Tuple2<? extends CharSequence, ? extends V>>,
             Tuple2<? extends CharSequence, ? extends V>> snd = getter(Tuple2.class, 1);
    // Copies into an ArrayList so the result is materialized and mutable rather than a lazy view;
    // each pair passes through PairNormalizer.
    return Lists.newArrayList(Lists.transform(zipped, compose(PairNormalizer.<V>create(), snd)));
  }
  
  /**
   * Stateless singleton that serves any value type because it never inspects the value.
   */
  private enum PairNormalizer implements Function<Tuple2<CharSequence, Object>, KeyValuePair<PropKey, Object>> {
    INSTANCE; // singleton
    @Nonnull
    public static <V> Function<Tuple2<? extends CharSequence, ? extends V>, KeyValuePair<PropKey, V>> create() {
      return Casting.cast(INSTANCE);
    }
    @Override
    @SuppressWarnings({"ReferenceEquality"}) // equality used to check canonical PropKey/CharSequence
    public KeyValuePair<PropKey, Object> apply(Tuple2<CharSequence, Object> pair) {
      if (pair == null) return null;
      CharSequence k = pair.getFirst();
      PropKey pk = PropKey.create(k);
      // The identity check is deliberate: if PropKey.create returns the very same key object and
      // the pair is already a KeyValuePair, the pair is reused, otherwise a new KeyValuePair with
      // the PropKey key is built. A String key can never be that same object, so it always gets a
      // new pair.
      return (k != pk || !(pair instanceof KeyValuePair) ? KeyValuePair.kv(pk, pair.getSecond()) : Casting.<KeyValuePair<PropKey, Object>>cast(pair));
    }
  }
  
  /* --- bonus iii: mapping view ---------------------------------------------------------------- */
  
  /* view interface */
  
  @Override public Set<CharSequence> getKeys() { return getDataMap(false).keySet(); }
  
  /**
   * Reads through the data map, so it throws IllegalStateException on an unnormalized list;
   * AbstractMap.get scans the entries one by one.
   */
  @Override public V getValue(CharSequence key) { return getDataMap(false).get(key); }
  
  /**
   * Appends rather than replaces, so an existing key gains a second pair and the mark is cleared;
   * a later normalize() without allowDuplicates rejects the repeat.
   */
  @Override public void setValue(CharSequence key, V value) { add(key, value); }
  
  @Override public void setValues(Map<? extends CharSequence, ? extends V> mapping) {
    throw new UnsupportedOperationException();
  }
  
  /* implementation - data map views ---------------------------------------------------------- */
  
  @Nonnull
  public Map<String, Map<CharSequence, V>> asMap() {
    return asMap(false);
  }

  /** @param snapshot true to return immutable snapshot; false to return mutable view */
  @Nonnull
  private Map<String, Map<CharSequence, V>> asMap(boolean snapshot) {
    // Insertion order puts "meta" before "data"; the metadata must itself be normalized, or its
    // getDataMap call throws.
    Map<String, Map<CharSequence, V>> enclosure = Maps.newLinkedHashMapWithExpectedSize(2);
    if (hasMetadata()) enclosure.put(METADATA_KEY, getMetadata().getDataMap(snapshot));
    enclosure.put(DATA_KEY, getDataMap(snapshot));
    return enclosure;
  }
  
  @Nonnull
  public Map<CharSequence, V> getDataMap(boolean snapshot) {
    // An empty list that asks for a snapshot, or that is immutable, gets an empty map with no mark
    // needed; a mutable list asked for a live view needs the mark even when empty.
    if (!hasData() && (snapshot || !isMutable())) return ImmutableMap.<CharSequence,V>of();
    // Any change resets the mark, so a view over changed data is refused until normalize runs
    // again.
    if (normalizedWith == null) throw new IllegalStateException("must be normalized");
    return new DataMap(snapshot);
  }

  @SuppressFBWarnings(value = "SE_INNER_CLASS", justification = "writeReplace will provide a snapshot")
  private class DataMap
      extends AbstractMap<CharSequence, V>
      implements Serializable {

    private static final long serialVersionUID = 871877229246L;

    // snapshot or view of the entries
    private final Set<Map.Entry<CharSequence, V>> entries;
    
    /** @param snapshot true to take a snapshot; false to use a view */
    public DataMap(boolean snapshot) {
      // Decides once, at construction, whether the entries are a copied set or a view over the
      // list.
      entries = Casting.cast(asSet(snapshot));
    }
    
    @Override
    public Set<Map.Entry<CharSequence, V>> entrySet() { return entries; }

    @Nonnull
    @FrameworkConvention(Framework.JAVA_SERIALIZATION)
    protected Object writeReplace() {
      // Serialization writes a LinkedHashMap copy in place of this inner class, so the enclosing
      // list itself is not written out.
      return Maps.newLinkedHashMap(this);
    }

  }
  
  @Lazy @Nonnull @SuppressWarnings({"unchecked", "IfMayBeConditional"})
  public Iterable<Object> asAlternatingKeyValues() { return Iterables.concat(asKeyValuePairs()); }

  @Lazy @Nonnull
  private List<KeyValuePair<CharSequence, V>> asKeyValuePairs() {
    // Lazy conversion of each stored tuple into a KeyValuePair; because it uses delegate(), it
    // allocates the backing list when that list is missing.
    return Lists.transform(delegate(), KeyValuePair.<CharSequence, V>fromTuple());
  }

  @Nonnull
  private Set<KeyValuePair<CharSequence, V>> asSet(boolean snapshot) {
    // Immutable lists always get a view because their data cannot change; mutable ones copy into
    // an ImmutableSet for snapshots, which also drops pairs that are equal.
    return !isMutable() ? new DataSetView()
                        : snapshot ? ImmutableSet.copyOf(asKeyValuePairs())
                                   : new DataSetView();
  }
  
  private class DataSetView
    extends AbstractSet<KeyValuePair<CharSequence, V>> {

    private final Iterable<KeyValuePair<CharSequence, V>> pairs;

    public DataSetView() {
      // Bound once, to the list object held at the time the view is built.
      pairs = asKeyValuePairs();
    }

    @Override
    public Iterator<KeyValuePair<CharSequence, V>> iterator() {
      return pairs.iterator();
    }

    @Override
    public int size() {
      // Takes its size from the enclosing list instead of counting the pairs.
      return KeyValueList.this.size();
    }

  }

  @Nonnull
  public Collector<V> getCollector() {
    // Each call creates a new collector, but all of them write to this same list.
    return new Collector<V>(this);
  }
  
  /* --- mutable/immutable ------------------------------------------------------------------------ */

  public boolean isMutable() { return true; }

  /**
   * Snapshot subclass: data and metadata are copied into immutable form at construction, and the
   * normalization mark is carried over.
   */
  private static class ImmutableKeyValueList<V> extends KeyValueList<V> {

    private static final long serialVersionUID = 54491265726L;

    protected ImmutableKeyValueList(KeyValueList<V> src) {
      // Metadata is never null here: it is either a recursive immutable copy or the empty
      // singleton.
      super(snapshotData(src), snapshotMetadata(src), src.normalizedWith);
    }

    @Nonnull
    private static <V> ImmutableList<Tuple2<? extends CharSequence, ? extends V>> snapshotData(KeyValueList<V> src) {
      return ImmutableList.copyOf(src.readOnlyDelegate());
    }

    @Nonnull
    private static <V> KeyValueList<V> snapshotMetadata(KeyValueList<V> src) {
      return src.hasMetadata() ? src.getMetadata().getImmutableCopy()
                               : EmptyImmutableKeyValueList.<V>create();
    }

    @Override
    protected List<Tuple2<? extends CharSequence, ? extends V>> readOnlyDelegate() {
      // The backing list is already an ImmutableList and is never null, so no wrapper or
      // allocation is needed.
      return delegate();
    }

    @Override
    protected <X> X mutated(X retVal) {
      // Any mutation that reaches this hook fails; normalizeWith bypasses the hook and can still
      // swap in an immutable normalized copy.
      throw new IllegalStateException("immutable key value list may not be modified");
    }

    @Override
    public boolean isMutable() { return false; }

    /**
     * Already immutable, so it serves as its own copy.
     */
    @Override
    public KeyValueList<V> getImmutableCopy() { return this; }

  }

  /**
   * Shared empty immutable list typed to Object; it holds no values, so it can be handed out as
   * any KeyValueList<V>.
   */
  private static final class EmptyImmutableKeyValueList extends KeyValueList<Object> {

    private static final EmptyImmutableKeyValueList INSTANCE = new EmptyImmutableKeyValueList();

    private static final long serialVersionUID = 54491265726L;

    @Nonnull
    @SuppressWarnings("unchecked") // hidden, safe cast
    public static <V> KeyValueList<V> create() { return (KeyValueList<V>) INSTANCE; }

    @Override
    protected List<Tuple2<? extends CharSequence, ? extends Object>> delegate() {
      // Always the empty immutable list, so this object never stores a backing list.
      return ImmutableList.of();
    }

    @Override
    protected List<Tuple2<? extends CharSequence, ? extends Object>> readOnlyDelegate() {
      return delegate();
    }

    /**
     * Returns itself, so the metadata of the empty list is again the empty list and nothing is
     * created.
     */
    @Override
    public KeyValueList<Object> getMetadata() { return INSTANCE; }

    @Override
    protected <X> X mutated(X retVal) {
      throw new IllegalStateException("empty immutable key value list may not be modified");
    }

    @Override
    public boolean isMutable() { return false; }

    @Override
    public KeyValueList<Object> getImmutableCopy() { return this; }

    /**
     * Reports normalized for every argument, null included, since there is nothing to normalize.
     */
    @Override
    public boolean isNormalized(KeyPathSyntax syntax) { return true; }

    private Object readResolve() {
      // Keeps the singleton unique after deserialization.
      return INSTANCE;
    }

  }

}
