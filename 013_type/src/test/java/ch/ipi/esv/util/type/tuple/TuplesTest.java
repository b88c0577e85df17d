/*
 * Tests the tuple types as values: equality and hash code by elements, null elements allowed, a
 * toString of parenthesised elements, and a natural ordering. Tuples.from picks the tuple class
 * from the list size, getter reads one position by index, and KeyValuePair doubles as an immutable
 * Map.Entry.
 */
package ch.ipi.esv.util.type.tuple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TuplesTest {

  @Test void tuplesAreValuesOrderedElementByElement() {
    assertEquals(Pair.of("a", null), Tuples.pair("a", null));
    assertEquals(Pair.of("a", 1).hashCode(), Pair.of("a", 1).hashCode());
    // Tuples of different sizes are not equal, even when the extra element is null.
    assertNotEquals(Pair.of("a", "b"), Triple.of("a", "b", null));
    assertEquals("(a, 1, null)", Triple.of("a", 1, null).toString());

    // Ordering compares element by element with null first; when one tuple is a prefix of the
    // other the shorter comes first, so (a, 2) precedes (a, 2, 0).
    List<Tuple> sorted = Ordering.natural().sortedCopy(Arrays.<Tuple>asList(
            Pair.of("b", 1), Pair.of("a", 2), Pair.of(null, 9), Triple.of("a", 2, 0), Pair.of("a", 1)));
    assertEquals("[(null, 9), (a, 1), (a, 2), (a, 2, 0), (b, 1)]", sorted.toString());

    List<List<Tuple2<String, Integer>>> keys = Arrays.asList(
            ImmutableList.of(Pair.of("x", 2)), ImmutableList.of(Pair.of("x", 1), Pair.of("y", 0)));
    // Lists compare by their first tuple: (x, 1) is less than (x, 2), so the longer list is the
    // minimum.
    Ordering<Iterable<Tuple2<String, Integer>>> lexicographical = Ordering.natural().lexicographical();
    assertEquals(keys.get(1), lexicographical.min(keys));
  }

  @Test void fromBuildsTheTupleOfTheSizeAndGettersReadIt() {
    assertEquals(Pair.of(1, 2), Tuples.from(Arrays.asList(1, 2)));
    Tuple five = Tuples.from(Arrays.asList(1, 2, 3, 4, 5));
    assertEquals(Quintuple.of(1, 2, 3, 4, 5), five);
    assertEquals(Quadruple.of(1, 2, 3, 4), Tuples.from(Arrays.asList(1, 2, 3, 4)));
    assertEquals(Arrays.asList(1, 2, 3, 4, 5), Tuples.asList(five));
    // One and six elements have no tuple class and are refused.
    assertThrows(IllegalArgumentException.class, () -> Tuples.from(Arrays.asList(1)));
    assertThrows(IllegalArgumentException.class, () -> Tuples.from(Arrays.asList(1, 2, 3, 4, 5, 6)));

    // getter takes a tuple interface and a zero-based index, so 2 on a triple reads the third
    // element.
    assertEquals("c", Tuples.<Tuple3<String, String, String>, String>getter(Tuple3.class, 2).apply(Triple.of("a", "b", "c")));
    assertEquals(5, Tuples.<Tuple5<?, ?, ?, ?, Integer>, Integer>getter(Tuple5.class, 4).apply(Quintuple.of(1, 2, 3, 4, 5)));
    // A KeyValuePair is also a Tuple2, key first.
    assertEquals("k", Tuples.<Tuple2<String, ?>, String>getter(Tuple2.class, 0).apply(KeyValuePair.kv("k", 1)));
  }

  @Test void keyValuePairsAreMapEntries() {
    Map<String, Integer> m = ImmutableMap.of("a", 1, "b", 2);
    KeyValuePair<String, Integer> a = KeyValuePair.kv("a", 1);
    assertEquals(Iterables.get(m.entrySet(), 0), a);
    assertEquals(a, Iterables.get(m.entrySet(), 0));
    // Hash codes follow the Map.Entry contract, so the sum over asPairs equals the entry set's
    // hash code.
    assertEquals(m.entrySet().hashCode(), KeyValuePair.asPairs(m).stream().mapToInt(Object::hashCode).sum());
    assertEquals(Arrays.asList("a", 1), ImmutableList.copyOf(a));
    // fromTuple returns a KeyValuePair argument itself rather than a copy.
    assertTrue(KeyValuePair.<String, Integer>fromTuple().apply(a) == a);
    assertEquals(a, KeyValuePair.<String, Integer>fromTuple().apply(Pair.of("a", 1)));
    // setValue throws, so pairs stay unchanged.
    assertThrows(UnsupportedOperationException.class, () -> a.setValue(2));
  }
}
