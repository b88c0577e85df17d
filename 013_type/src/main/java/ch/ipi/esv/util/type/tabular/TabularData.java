/*
 * Builds row definitions from column keys, types, names and nullability, plus a parser that turns
 * raw value lists into keyed rows. The public factories all end in RowDefinitionImpl. Enum keys go
 * through an enum-specific path that can read a Type annotation on each constant. A definition
 * converts each cell to its column type in parse and pairs parsed values with keys or names when
 * indexing. The same definition instance is shared by every row parsed with it.
 */
package ch.ipi.esv.util.type.tabular;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.annotation.Type;
import ch.ipi.esv.util.type.collection.IPIRanges;

import com.google.common.base.Enums;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.joda.time.Instant;
import org.joda.time.ReadableInstant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class providing several helper methods for creating the row descriptors
 * (RowDefinition instances) and the associated parsing functions.
 */
public class TabularData {
  /**
   * When set, every cell conversion is logged at debug level.
   */
  private static final boolean VERBOSE = Tunables.getVerbose(TabularData.class, false);
  private static final Logger LOG = LoggerFactory.getLogger(TabularData.class);
  
  private TabularData() {
  }
  
  @Nonnull
  public static <V, K> Function<Iterable<V>, KeyedRow<K>> createParser(final RowDefinition<K> def) {
    return new Function<Iterable<V>, KeyedRow<K>>() {
      @Override
      @SuppressWarnings("unchecked")
      public KeyedRow<K> apply(@Nonnull Iterable<V> data) {
        assert data != null;
        // AbstractRow is abstract, so an empty anonymous subclass is created. Parsing happens in
        // its constructor.
        return new AbstractRow<K>(def, data) { };
      }
    };
  }
  
  @Nonnull
  public static RowDefinition<Integer> defineRow(int numColumns, boolean nullable) {
    // Each column produced here is typed Object, so parse passes values through unchanged and only
    // checks that there are enough of them.
    return defineRowTyped(nullable, Maps.<Integer, Class<?>>toMap(
        IPIRanges.contiguous(IPIRanges.range(numColumns)),
        Casting.<Function<Integer, Class<?>>>cast(Functions.constant(Object.class))));
  }
  
  @Nonnull
  @SafeVarargs
  public static <K> RowDefinition<K> defineRow(boolean nullable, K... columnKeys) {
    // ImmutableSet.copyOf drops duplicate keys and keeps first-occurrence order, which becomes the
    // column order.
    return defineRowTyped(nullable, Maps.<K, Class<?>>toMap(ImmutableSet.copyOf(columnKeys),
        Casting.<Function<K, Class<?>>>cast(Functions.constant(Object.class))));
  }
  
  @Nonnull
  public static <K> RowDefinition<K> defineRowTyped(boolean nullable, Map<K, Class<?>> typesByColumn) {
    // A single flag makes either every column nullable or none.
    Predicate<Object> nullness = nullable ? Predicates.alwaysTrue() : Predicates.alwaysFalse();
    return defineRowTyped(typesByColumn, Functions.toStringFunction(), nullness);
  }
  
  @Nonnull
  public static <K> RowDefinition<K> defineRowTyped(
      Map<K, Class<?>> typesByColumn,
      Function<? super K, String> columnNameTransformer,
      Predicate<? super K> columnNullable) {
    
    validateColumnsPresent(typesByColumn);
    // The copy keeps the caller's iteration order and rejects null keys or types.
    Map<K, Class<?>> tbc = ImmutableMap.copyOf(typesByColumn);
    Set<K> keys = tbc.keySet();
    // Only the first key's class decides the enum path; the earlier emptiness check makes next()
    // safe here.
    boolean enumKeys = keys.iterator().next().getClass().isEnum();
    if (enumKeys) {
      @SuppressWarnings("unchecked")
      RowDefinition<K> erowDef = (RowDefinition<K>) enumCreationHelper(tbc, columnNameTransformer, columnNullable);
      return erowDef;
    } else {
      // ImmutableBiMap.copyOf throws if two keys produce the same column name.
      BiMap<K, String> namesByKey = ImmutableBiMap.copyOf(Maps.toMap(keys, columnNameTransformer));
      return new RowDefinitionImpl<K>(tbc, namesByKey, columnNullable);
    }
  }
  
  // bridges the generic key type to the enum-keyed factory via unchecked casts
  @Nonnull
  @SuppressWarnings({"cast", "unchecked"})
  private static <K> RowDefinition enumCreationHelper(Map uncheckedTypeByColumn, Function<? super K, String> columnNameTransformer, Predicate<? super K> columnNullable) {
    return defineEnumKeyTypedRow((Map<Enum,Class<?>>) uncheckedTypeByColumn, (Function<? super Enum, String>) columnNameTransformer, (Predicate<? super Enum>) columnNullable);
  }
  
  @Nonnull
  public static <K extends Enum<K>> RowDefinition<K> defineEnumKeyTypedRow(Class<K> enumType) {
    return defineEnumKeyTypedRow(EnumSet.allOf(enumType));
  }
  
  @Nonnull
  public static <K extends Enum<K>> RowDefinition<K> defineEnumKeyTypedRow(Collection<K> enumKeys) {
    // EnumSet.copyOf orders columns by ordinal and throws on an empty collection that is not
    // itself an EnumSet.
    Set<K> keys = EnumSet.copyOf(enumKeys);
    ImmutableMap.Builder<K, String> nameByKey = ImmutableMap.builder();
    ImmutableMap.Builder<K, Class<?>> typeByKey = ImmutableMap.builder();
    ImmutableSet.Builder<K> nullable = ImmutableSet.builder();
    for (K k : keys) {
      Field f = Enums.getField(k);
      // Without a Type annotation, a column uses the constant's name, is typed Object and is not
      // nullable.
      Type def = f.getAnnotation(Type.class);
      if (def == null) {
        nameByKey.put(k, k.name());
        typeByKey.put(k, Object.class);
      } else {
        String n = def.name();
        // An empty annotated name falls back to the constant's name.
        nameByKey.put(k, StringUtils.isEmpty(n) ? k.name() : n);
        typeByKey.put(k, def.value());
        if (def.nullable()) nullable.add(k);
      }
    }
    
    Map<K, Class<?>> typesByKey = typeByKey.build();
    // Creating the bimap fails if two constants end up with the same column name.
    BiMap<K, String> namesByKey = EnumHashBiMap.create(nameByKey.build());
    Set<K> n = nullable.build();
    Predicate<K> columnNullable = n.isEmpty() ? Predicates.<K>alwaysFalse() : Predicates.in(n);
    return new RowDefinitionImpl<K>(typesByKey, namesByKey, columnNullable);
  }
  
  @Nonnull
  public static <K extends Enum<K>> RowDefinition<K> defineEnumKeyTypedRow(
      Map<K, Class<?>> typesByColumn,
      Function<? super K, String> columnNameTransformer,
      Predicate<? super K> columnNullable) {
    
    validateColumnsPresent(typesByColumn);
    // Copying into an EnumMap reorders the columns by ordinal, regardless of the caller's map
    // order.
    Map<K, Class<?>> tbc = Maps.newEnumMap(typesByColumn);
    Set<K> keys = tbc.keySet();
    BiMap<K, String> namesByKey = EnumHashBiMap.create(Maps.toMap(keys, columnNameTransformer));
    return new RowDefinitionImpl<K>(tbc, namesByKey, columnNullable);
  }
  
  
  private static void validateColumnsPresent(Map<?, ?> typesByColumn) {
    Validate.isTrue(!typesByColumn.isEmpty(), "at least one column required");
  }
  
  /**
   * Serves both as the column list and as the function that builds each column view from its key.
   */
  private static class RowDefinitionImpl<K> extends ForwardingList<ColumnDefinition<K>> implements RowDefinition<K>, Function<K, ColumnDefinition<K>> {
    private final List<K> keys;
    private final List<ColumnDefinition<K>> delegate;
    private Map<K, Class<?>> typesByColumn;
    private BiMap<K, String> namesByColumn;
    private Predicate<? super K> columnNullable;
    /**
     * Decides once whether indexing must tolerate null cell values.
     */
    private final boolean anyNullable;
    
    protected RowDefinitionImpl(Map<K, Class<?>> typesByColumn, BiMap<K, String> namesByColumn, Predicate<? super K> columnNullable) {
      this.keys = ImmutableList.copyOf(typesByColumn.keySet());
      this.typesByColumn = typesByColumn;
      this.namesByColumn = namesByColumn;
      this.columnNullable = columnNullable;
      this.anyNullable = Iterables.any(keys, columnNullable);
      // Lists.transform is a lazy view, so every get creates a new ColumnDefinition through apply.
      this.delegate = Lists.transform(keys, this);
    }
    
    @Override
    protected List<ColumnDefinition<K>> delegate() {
      return delegate;
    }
    
    @Override
    public List<K> getColumnKeys() {
      return keys;
    }
    
    @Override
    public ColumnDefinition<K> apply(@Nullable final K k) {
      return new ColumnDefinition<K>() {
        @Override
        public K getKey() {
          return k;
        }
        @Override
        public String getName() {
          return namesByColumn.get(k);
        }
        @Override
        public Class<?> getType() {
          return typesByColumn.get(k);
        }
        @Override
        public boolean isNullable() {
          return columnNullable.apply(k);
        }
        @Override
        public String toString() {
          return k.toString();
        }
      };
    }
    
    /**
     * Returns a map of the parsed row values, keyed by column key.
     */
    @Override
    public Map<K, Object> indexByColumnKey(List<Object> data) {
      return toMap(Functions.<K>identity(), data);
    }
    
    /**
     * Returns a map of the parsed row values, keyed by column name.
     */
    @Override
    public Map<String, Object> indexByColumnName(List<Object> data) {
      return toMap(Functions.forMap(namesByColumn), data);
    }
    
    @Nonnull
    private <T> Map<T, Object> toMap(Function<? super K, T> keyTranformer, List<Object> data) {
      // ImmutableMap rejects null values, so definitions with any nullable column use a
      // LinkedHashMap instead.
      return anyNullable ? toMapNullable(keyTranformer, data) : toMapNonNull(keyTranformer, data);
    }
    
    @Nonnull
    private <T> Map<T, Object> toMapNonNull(Function<? super K, T> keyTranformer, List<Object> data) {
      ImmutableMap.Builder<T, Object> m = ImmutableMap.builder();
      Iterator<Object> vals = data.iterator();
      // Keys and values are paired in column order. Data shorter than the key list throws
      // NoSuchElementException, and extra values are ignored.
      for (T t : Lists.transform(keys, keyTranformer)) {
        m.put(t, vals.next());
      }
      return m.build();
    }
    
    @Nonnull
    private <T> Map<T, Object> toMapNullable(Function<? super K, T> keyTranformer, List<Object> data) {
      Map<T, Object> m = Maps.newLinkedHashMap();
      Iterator<Object> vals = data.iterator();
      for (T t : Lists.transform(keys, keyTranformer)) {
        m.put(t, vals.next());
      }
      return m;
    }
    
    @Nonnull
    private static List<Object> captureToList(Iterable<?> data) {
      // A random-access list is used as is, without copying; any other iterable is copied into an
      // ArrayList.
      if (data instanceof List && data instanceof RandomAccess) {
        return Casting.<List<Object>>cast(data);
      }
      return Lists.newArrayList(data);
    }
    
    /**
     * Returns the converted cell values of the 'data' row.
     * @param data the row to parse according to this row instance's specifications
     * @return a List with the converted row values
     */
    @Override
    public List<Object> parse(Iterable<?> data) {
      int n = size();
      List<Object> unchanged = captureToList(data);
      int s = unchanged.size();
      // Extra trailing values are accepted and dropped. Example: a 3-column definition given 4
      // values parses the first 3, while 2 values fail here.
      if (s < n) throw new IllegalArgumentException(String.format("too few values (%s, but %s required)", s, n));
      List<Object> result = Lists.newArrayListWithCapacity(n);
      // i advances only after a successful conversion; any failure leaves the loop through the
      // wrapping exception.
      for (int i = 0; i < n;) {
        ColumnDefinition<K> col = get(i);
        Class<?> type = col.getType();
        Object value = unchanged.get(i);
        try {
          result.add(parseColumnValue(type, value));
          ++i;
        } catch (RuntimeException e) {
          // Reports the column key, target type and raw value, and keeps the original exception as
          // the cause.
          String msg = String.format("%s(%s) conversion failure (value: %s)", col.getKey(), type, value);
          throw new IllegalArgumentException(msg, e);
        }
      }
      return Collections.<Object>unmodifiableList(result);
    }
    
    @CheckForNull
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> T parseColumnValue(Class<? extends T> type, @Nullable Object value) {
      if (VERBOSE) LOG.debug("{} : {} -> {}", value, value == null ? "-" : value.getClass(), type);
      // null and already assignable values are passed through unchanged
      if (value == null || type.isAssignableFrom(value.getClass())) return Casting.cast(value);
      // Matches the value's string form against the constant names exactly; an unknown name throws
      // and is wrapped by parse.
      if (type.isEnum()) return Casting.<T>cast(Enum.valueOf((Class) type, value.toString()));
      // Joda's Instant constructor picks a converter from the value's runtime type.
      if (ReadableInstant.class.equals(type)) return Casting.<T>cast(new Instant(value));
      
      String strVal = value.toString();
      if (String.class.equals(type)) return Casting.cast(strVal);
      if (Number.class.equals(type)) {
        // Example: "3.5" becomes Double 3.5 and "42" becomes Long 42, but "1e3" has no dot and
        // fails in Long.valueOf.
        return Casting.cast(strVal.contains(".") ? (Object) Double.valueOf(strVal) : Long.valueOf(strVal));
      }
      
      throw new IllegalArgumentException(String.format("unsupported conversion: %s -> %s", strVal, type));
    }
  }
}
