package ch.ipi.esv.util.type.tabular;

import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import javax.annotation.Nonnull;

/** A tabular record. */
public interface Row extends RandomAccess, List<Object> {
  /** Returns this row's values keyed by column name. */
  @Nonnull
  Map<String, Object> getValuesByColumn();

}
