/*
 * Keeps an insertion-ordered map from key rows to value rows, each parsed through the domain or
 * range definition held by the mapping. Raw inputs enter through addParsed or putParsed, are split
 * and wrapped by d and r, and are then stored. Later, lookup and extract parse a raw key the same
 * way, so stored and queried rows compare by their converted values. The put override re-wraps
 * rows built elsewhere after checking that their column keys match.
 */
package ch.ipi.esv.util.type.tabular;

import ch.ipi.esv.util.type.Casting;

import com.google.common.base.Optional;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * A binary relation of arbitrary key- and value rows.
 *
 * 
 * @param <D> the key type
 * @param <R> the value type
 */
public class RowMapping<D, R> extends ForwardingMap<KeyedRow<D>, KeyedRow<R>> {
  
  private final RowDefinition<D> domain;
  private final RowDefinition<R> range;
  private final Map<KeyedRow<D>, KeyedRow<R>> mapping;
  
  public RowMapping(RowDefinition<D> domain, RowDefinition<R> range) {
    // A linked map keeps entries in insertion order when iterated.
    this.mapping = Maps.newLinkedHashMap();
    
    Validate.notNull(domain);
    Validate.notNull(range);
    this.domain = domain;
    this.range = range;
  }
  
  /**
   * Returns the column definitions of the mapping's key rows.
   */
  @Nonnull
  public RowDefinition<D> getDomain() {
    return domain;
  }
  
  /**
   * Returns the column definitions of the mapping's value rows.
   */
  @Nonnull
  public RowDefinition<R> getRange() {
    return range;
  }
  
  @Override
  protected Map<KeyedRow<D>, KeyedRow<R>> delegate() {
    return mapping;
  }
  
  /**
   * Returns the value row mapped to the given key, if any.
   */
  @Nonnull
  public Optional<KeyedRow<R>> lookup(Object first, Object second, Object... restOfKey) {
    // Lists.asList needs at least two arguments, so a single-column key must use the Iterable
    // overload.
    return lookup(Lists.asList(first, second, restOfKey));
  }
  
  @Nonnull
  public Optional<KeyedRow<R>> lookup(Iterable<?> key) {
    // ForwardingList equality compares the parsed delegate lists, so a freshly parsed key matches
    // a stored row holding equal converted values.
    return Optional.fromNullable(get(d(key)));
  }
  
  
  @Nonnull
  public <T> Optional<T> extract(R rangeCoordinate, Object first, Object second, Object... restOfKey) {
    return extract(rangeCoordinate, Lists.asList(first, second, restOfKey));
  }
  
  @Nonnull
  public <T> Optional<T> extract(R rangeCoordinate, Iterable<?> key) {
    Optional<KeyedRow<R>> value = lookup(key);
    if (!value.isPresent()) return Optional.absent();
    // The cast is unchecked. A wrong T shows up as a ClassCastException where the caller uses the
    // result, and a missing coordinate or a null cell yields absent.
    T v = Casting.cast(value.get().getValuesByKey().get(rangeCoordinate));
    return Optional.fromNullable(v);
  }
  
  @Nonnull
  public RowMapping<D,R> addParsed(Object first, Object second, Object... restOfKeyAndValue) {
    return addParsed(Lists.asList(first, second, restOfKeyAndValue));
  }
  
  @Nonnull
  public RowMapping<D,R> addParsed(final List<?> keyAndValue) {
    int numItems = keyAndValue.size();
    int domainDim = dim(domain);
    int rangeDim = dim(range);
    int dimSum = domainDim + rangeDim;
    // Example: a domain with 2 columns and a range with 1 needs exactly 3 items, and items 0 and 1
    // become the key.
    Validate.isTrue(numItems == dimSum, "requires exactly %s items (%s+%s)", dimSum, domainDim, rangeDim);
    return putParsed(keyAndValue.subList(0, domainDim), keyAndValue.subList(domainDim,  numItems));
  }
  
  @Nonnull
  public RowMapping<D,R> putParsed(Iterable<?> key, Iterable<?> value) {
    // The rows are built here from this mapping's own definitions, so the compatibility check in
    // the put override is bypassed on purpose.
    super.put(d(key), r(value));
    return this;
  }
  
  @Override
  public KeyedRow<R> put(KeyedRow<D> key, KeyedRow<R> value) {
    validateCompatible(domain, key.getRowDefinition());
    validateCompatible(range, value.getRowDefinition());
    // Rows are re-parsed through d and r, so the stored rows always belong to this mapping's
    // definitions, whatever row class the caller passed.
    return super.put(d(key), r(value));
  }
  
  private static <T> void validateCompatible(RowDefinition<T> expected, RowDefinition<T> candidate) {
    // Compares only the ordered column key lists; column types, names and nullability are not
    // checked.
    Validate.isTrue(Objects.equals(expected.getColumnKeys(), candidate.getColumnKeys()), "incompatible row");
  }
  
  @Nonnull
  public KeyedRow<D> d(Iterable<?> items) {
    return new DomainRow<D>(domain, items);
  }
  
  private static class DomainRow<K> extends AbstractRow<K> {
    protected DomainRow(RowDefinition<K> def, Iterable<?> data) {
      super(def, data);
    }
  }
  
  @Nonnull
  public KeyedRow<R> r(Iterable<?> items) {
    return new RangeRow<R>(range, items);
  }
  
  private static class RangeRow<K> extends AbstractRow<K> {
    protected RangeRow(RowDefinition<K> def, Iterable<?> data) {
      super(def, data);
    }
  }
  
  @Nonnegative
  private static int dim(RowDefinition<?> def) {
    // The dimension is the number of column keys.
    return def.getColumnKeys().size();
  }
}
