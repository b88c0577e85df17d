package ch.ipi.esv.util.type.tabular;

import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import javax.annotation.Nonnull;

/**
 * A set of row attributes identified by unique keys (without duplicates).
 */
public interface RowDefinition<K> extends RandomAccess, List<ColumnDefinition<K>> {
  /**
   * Keys in column order; the i-th key describes the i-th parsed value.
   */
  @Nonnull
  List<K> getColumnKeys();
  
  /**
   * Returns a list of for the given values, converted to their specified types.
   * @param data a list of values corresponding to the column of this row
   * @return a list with the data objects of this row, converted to the types specified in its column types
   * @throws NullPointerException, IllegalArgumentException 
   */
  @Nonnull
  List<Object> parse(Iterable<?> data);
  
  /**
   * Pairs each key with the value at the same position.
   */
  @Nonnull
  Map<K, Object> indexByColumnKey(List<Object> data);
  
  /**
   * Pairs each column name with the value at the same position.
   */
  @Nonnull
  Map<String, Object> indexByColumnName(List<Object> data);
}
