package ch.ipi.esv.util.type.tabular;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A tabular record with additional methods for looking up values
 * by column key. Regardless of whether values are retrieved by
 * column index (if using random access) or by
 * column key (if using KeyedRow#getValuesByKey()) or by column name
 * (using Row#getValuesByColumn()) the respective clients 
 * interact with their desired data type.
 * <pre>
 *  // row with continuous keys [0, 1, 2]
 *  RowDefinition<Integer> rd = TabularData.defineRow(3, false);
 *  KeyedRow<Integer> row = parse(Arrays.asList(name, age, alias));
 *  Map<Integer, Object> vals = row.getValuesByKey();
 *  int age = (Integer) vals.get(1);
 *  
 *  // row with enum keys (USERNAME, EMAIL)
 *  RowDefinition<Enum> rd = TabularData.defineEnumKeyTypedRow(Enum.class); // or
 *  RowDefinition<Enum> rd = TabularData.defineEnumKeyTypedRow(EnumSet.of(E.USERNAME, E.EMAIL));
 *  KeyedRow<Enum> row = parse(Arrays.asList(userName, email));
 *  String email = (String) row.getValuesByKey().get(E.EMAIL);
 * </pre>
 *
 * @param <K> the column key type
 */
public interface KeyedRow<K> extends Row {
  /**
   * Returns metadata for the column definitions of this row.
   */
  @Nonnull
  RowDefinition<K> getRowDefinition();
  
  /** Returns this row's values keyed by its column keys. */
  @Nonnull
  Map<K, Object> getValuesByKey();
}
