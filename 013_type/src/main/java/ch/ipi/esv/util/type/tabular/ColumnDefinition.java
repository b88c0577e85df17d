package ch.ipi.esv.util.type.tabular;

import javax.annotation.Nonnull;

/**
 * Describes one column of a RowDefinition: its key, display name, value type and nullability.
 */
public interface ColumnDefinition<K> {
  /** Returns the column key. */
  @Nonnull
  K getKey();
  
  /** Returns the name of this column. */
  @Nonnull
  String getName();
  
  /** Returns the type of values held by this column. */
  @Nonnull
  Class<?> getType();
  
  /** Returns 'true' if this column may hold 'null' values. */
  boolean isNullable();
}
