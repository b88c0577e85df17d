/*
 * Covers row definitions derived from an enum whose constants carry @Type and positional ones,
 * then parsing lists of raw values into typed KeyedRows and looking up range rows by domain keys
 * in a RowMapping. Parsing converts each cell to its column type and refuses short rows and values
 * that cannot be converted.
 */
package ch.ipi.esv.util.type.tabular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.annotation.Type;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TabularDataTest {

  enum Col {
    @Type(String.class) NAME,
    @Type(value = Number.class, name = "years") AGE,
    @Type(value = TimeUnit.class, nullable = true) UNIT
  }

  private static final RowDefinition<Col> COLS = TabularData.defineEnumKeyTypedRow(Col.class);

  private static KeyedRow<Col> row(Object... values) {
    return TabularData.<Object, Col>createParser(COLS).apply(Arrays.asList(values));
  }

  @Test void rowsAreConvertedToTheirColumnTypes() {
    KeyedRow<Col> row = row(42, "7", "DAYS");
    // 42 becomes the String "42", "7" becomes the Long 7 for the Number column, and "DAYS" the
    // TimeUnit constant.
    assertEquals(Arrays.asList("42", 7L, TimeUnit.DAYS), row);
    assertEquals("years", COLS.get(1).getName());
    assertTrue(COLS.get(2).isNullable());
    assertFalse(COLS.get(0).isNullable());
    Map<String, Object> byName = new LinkedHashMap<>();
    byName.put("NAME", "x");
    byName.put("years", 1.5);
    byName.put("UNIT", null);
    // Values are keyed by column name, so AGE appears as years, and "1.5" becomes the Double 1.5.
    assertEquals(byName, row("x", "1.5", null).getValuesByColumn());
    assertEquals(TimeUnit.DAYS, row.getValuesByKey().get(Col.UNIT));

    RowDefinition<Integer> plain = TabularData.defineRow(2, false);
    assertEquals(Arrays.asList(0, 1), plain.getColumnKeys());
    // Two columns: the third value is dropped and the others stay as given.
    assertEquals(Arrays.asList("a", 2), plain.parse(Arrays.asList("a", 2, "ignored")));
  }

  @Test void mappingsLookUpRangeRowsByDomainRows() {
    RowMapping<String, Col> m = new RowMapping<>(TabularData.defineRow(false, "country", "year"), COLS);
    m.addParsed("ch", 2020, "Anna", 30, "DAYS").addParsed("de", 2020, "Ben", 40, null);
    assertEquals(Optional.of(40), m.extract(Col.AGE, "de", 2020));
    assertEquals("Anna", m.lookup("ch", 2020).get().get(0));
    assertFalse(m.lookup("ch", 2021).isPresent());
    // The same domain key with too few range values is refused.
    assertThrows(IllegalArgumentException.class, () -> m.addParsed("ch", 2020, "Anna"));
  }

  @Test void shortRowsAndUnconvertibleValuesAreRefused() {
    // Two values for three columns is too short, even though UNIT may be null.
    assertThrows(IllegalArgumentException.class, () -> row("x", 1));
    assertThrows(IllegalArgumentException.class, () -> row("x", "many", null));
    assertThrows(IllegalArgumentException.class, () -> row("x", 1, "FORTNIGHTS"));
  }
}
