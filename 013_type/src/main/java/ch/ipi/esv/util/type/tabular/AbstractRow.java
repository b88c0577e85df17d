/*
 * Parses the raw values once, at construction, through the row definition and uses the resulting
 * list as this row's contents. Each map call then builds a fresh key-indexed or name-indexed view
 * from that same list.
 */
package ch.ipi.esv.util.type.tabular;

import com.google.common.collect.ForwardingList;

import java.util.List;
import java.util.Map;

public abstract class AbstractRow<K> extends ForwardingList<Object> implements KeyedRow<K> {
  private final RowDefinition<K> def;
  private final List<Object> data;

  protected AbstractRow(RowDefinition<K> def, Iterable<?> data) {
    this.def = def;
    // Conversion failures from parse propagate out of the constructor, so no partly built row is
    // created.
    this.data = def.parse(data);
  }

  @Override
  protected List<Object> delegate() {
    return data;
  }
  
  @Override
  public RowDefinition<K> getRowDefinition() {
    return def;
  }
  
  @Override
  public Map<String, Object> getValuesByColumn() {
    return def.indexByColumnName(data);
  }

  @Override
  public Map<K, Object> getValuesByKey() {
    return def.indexByColumnKey(data);
  }
}
