/*
 * Tests KeyValueList, a list of string keys with values that a collector fills, and the PropKeys
 * path syntax that its normalize step parses. Normalizing validates each key and sorts by the
 * parsed key, and it must happen before the data map view can be read; a later add clears the
 * normalized state again. The tests also cover immutable copies, conversion to and from trees, and
 * the formatting and ordering of key paths with index dimensions, key dimensions and tags.
 */
package ch.ipi.esv.util.type.prop;

import static ch.ipi.esv.util.type.prop.PropKeys.idxDimension;
import static ch.ipi.esv.util.type.prop.PropKeys.key;
import static ch.ipi.esv.util.type.prop.PropKeys.keyDimension;
import static ch.ipi.esv.util.type.prop.PropKeys.tags;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.prop.PropKeys.DimensionType;
import ch.ipi.esv.util.type.prop.PropKeys.PropKey;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyValueListTest {

  private static KeyValueList<Integer> list(Object... keysAndValues) {
    KeyValueList.Collector<Integer> c = KeyValueList.collector();
    // Arguments alternate key and value, so an odd count ends in an ArrayIndexOutOfBoundsException
    // on the missing value.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      c.add((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
    }
    return c.get();
  }

  @Test void normalizeSortsByParsedKeysAndOpensTheMapView() {
    KeyValueList<Integer> kvl = list("b_x", 2, "a!10", 3, "a!2", 1);
    kvl.getCollector().getMetadata().add("source", 0);
    assertThrows(IllegalStateException.class, () -> kvl.getDataMap(false)); // not yet normalized

    kvl.normalize();
    assertTrue(kvl.isNormalized());
    // Sorting uses the parsed index, so a!2 comes before a!10 even though it sorts after it as
    // text.
    assertEquals("[a!2, a!10, b_x]", kvl.keys().toString());
    assertEquals("[a!2, 1, a!10, 3, b_x, 2]", ImmutableList.copyOf(kvl.asAlternatingKeyValues()).toString());
    assertEquals(3, kvl.getValue(PropKey.create("a!10")));
    assertEquals(ImmutableSet.of(KeyValueList.METADATA_KEY, KeyValueList.DATA_KEY), kvl.asMap().keySet());
    // asMap splits into metadata and data, and the metadata added through the collector before
    // normalizing is readable here.
    assertEquals(0, kvl.asMap().get(KeyValueList.METADATA_KEY).get(PropKey.create("source")));

    KeyValueList<Integer> frozen = kvl.getImmutableCopy();
    assertFalse(frozen.isMutable());
    assertEquals(kvl, frozen);
    // copyOf returns an already immutable list itself.
    assertSame(frozen, KeyValueList.copyOf(frozen));

    kvl.add("c", 4);
    // Adding after normalize clears the flag, so getDataMap would again refuse until the list is
    // normalized anew.
    assertFalse(kvl.isNormalized());
  }

  @Test void normalizeRejectsDuplicateInvalidAndNoncanonicalKeys() {
    assertThrows(IllegalStateException.class, () -> list("a", 1, "b", 2, "a", 3).normalize());
    // A duplicate key is refused by default; normalize(true) accepts it and keeps all three
    // entries.
    assertEquals(3, list("a", 1, "b", 2, "a", 3).normalize(true).size());
    assertThrows(IllegalArgumentException.class, () -> list("Bad", 1).normalize());
    // An upper-case name and tags out of order, y before x, are both refused.
    assertThrows(IllegalArgumentException.class, () -> list("a(y+x)", 1).normalize());
    KeyValueList<Integer> invalid = list("Bad", 1);
    // tryNormalize returns the same list when normalizing fails, instead of throwing.
    assertSame(invalid, KeyValueLists.tryNormalize(invalid));
  }

  @Test void keyValueListsRoundTripThroughTrees() {
    KeyValueList<Integer> kvl = list("p_y", 2, "p_x", 1, "q", 3).normalize();
    // toTree groups p_x and p_y under p, and fromTree rebuilds a list equal to the normalized one.
    KeyValueList<Integer> back = KeyValueLists.fromTree(KeyValueLists.toTree(kvl));
    assertEquals(kvl, back);
    assertEquals(ImmutableSet.of(PropKey.create("x"), PropKey.create("y")), KeyValueLists.toTree(kvl).get(PropKey.create("p")).getLeftValue().get().keySet());
  }

  @Test void keyPathsParseFormatAndOrder() {
    // Segments are joined by _, ! introduces an index, * a key, and parentheses hold tags
    // separated by +.
    List<?> parsed = PropKeys.parsePath("address!2_street*home(fr+de)").get();
    assertEquals(Arrays.asList(
        Tuples.triple("address", Arrays.asList(Tuples.pair(DimensionType.INDEX, 2)), ImmutableSet.of()),
        Tuples.triple("street", Arrays.asList(Tuples.pair(DimensionType.KEY, "home")), ImmutableSet.of("de", "fr"))), parsed);
    // Formatting writes the tags in sorted order, de before fr, whatever order they were given in.
    assertEquals("address!2_street*home(de+fr)", PropKeys.formatPath(Arrays.asList(
        key("address", null, idxDimension(2)), key("street", tags("fr", "de"), keyDimension("home")))).toString());
    // validatePath returns the very PropKey instance that create gives for the same text.
    assertSame(PropKey.create("a_b"), PropKeys.validatePath(new StringBuilder("a_b")));
    // The default ordering puts a parent before its children and index 2 before 10.
    assertEquals(Arrays.asList("a", "a_b", "a!2", "a!10"),
        PropKeys.DEFAULT_SYNTAX.get().ordering().sortedCopy(Arrays.<CharSequence>asList("a!10", "a_b", "a!2", "a")));
    // a malformed dimension or tag is refused
    assertThrows(IllegalArgumentException.class, () -> PropKeys.validatePath("address!x"));
    assertThrows(IllegalArgumentException.class, () -> PropKeys.formatKey(key("street", tags("Upper"))));
  }
}
