/*
 * Checks the collection utilities against small fixed inputs: zipping iterables into pairs, map
 * lookups, inversions and merges, compact integer and UUID key lists that parse text and survive
 * Java serialization, a map that keeps enum keys in per-enum shards, trees built from dotted keys,
 * and a loading cache. Each test builds its own data, so no state is shared between tests.
 * Serialization is checked with SerializationUtils.roundtrip, which writes an object and reads
 * back a copy.
 */
package ch.ipi.esv.util.type.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.collection.EntityTrees.EntityTree;
import ch.ipi.esv.util.type.tuple.KeyValuePair;
import ch.ipi.esv.util.type.tuple.Pair;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.BiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.StringReader;
import java.time.DayOfWeek;
import java.time.Month;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Test;

class CollectionsAndCachesTest {

  @Test void zipPairsUpEqualSizedIterables() {
    assertEquals(Arrays.asList(Pair.of("a", 1), Pair.of("b", 2)),
        IPILists.zip(Arrays.asList("a", "b"), ImmutableSet.of(1, 2)));
    // Sizes 2 and 1 differ, so zip refuses the input instead of truncating to the shorter one.
    assertThrows(IllegalArgumentException.class, () -> IPILists.zip(Arrays.asList("a", "b"), Arrays.asList(1)));
  }

  @Test void mapsLookUpInvertAndCollapse() {
    Map<String, DayOfWeek> days = ImmutableMap.of("mo", DayOfWeek.MONDAY, "tu", DayOfWeek.TUESDAY);
    // selectValues keeps each requested key, giving absent for one the map lacks; a repeated key
    // yields a single entry.
    assertEquals(ImmutableMap.of("mo", Optional.of(DayOfWeek.MONDAY), "xx", Optional.absent()),
        IPIMaps.selectValues(days, Arrays.asList("mo", "xx")));
    assertEquals(ImmutableMap.of("mo", Optional.of(DayOfWeek.MONDAY)), IPIMaps.selectValues(days, Arrays.asList("mo", "mo")));
    assertEquals("tu", IPIMaps.invert(days).get(DayOfWeek.TUESDAY));
    BiMap<DayOfWeek, String> byDay = IPIMaps.optimizedInvert(days);
    assertTrue(byDay instanceof EnumHashBiMap);
    assertEquals("mo", byDay.get(DayOfWeek.MONDAY));
    // invertNonUnique groups the keys that share a value, so both "a" and "b" end up under 1.
    assertEquals(ImmutableSet.of("a", "b"), IPIMaps.invertNonUnique(ImmutableMap.of("a", 1, "b", 1)).get(1));
    // collapse merges the maps in order and tolerates the null element; the later "k" value 2
    // replaces 1.
    assertEquals(ImmutableMap.of("k", 2, "j", 3),
        IPIMaps.collapse(Arrays.asList(ImmutableMap.of("k", 1), null, ImmutableMap.of("k", 2, "j", 3))));

    // The default 0 applies only to absent keys; "n" is present with a null value and stays null.
    Map<String, Integer> withZero = IPIMaps.withDefaultValue(new LinkedHashMap<>(Collections.singletonMap("n", (Integer) null)), 0);
    assertEquals(0, withZero.get("missing"));
    assertNull(withZero.get("n"));
    // asPairs yields KeyValuePairs in the map's own iteration order, here mo then tu.
    assertEquals(Arrays.asList(KeyValuePair.kv("mo", DayOfWeek.MONDAY), KeyValuePair.kv("tu", DayOfWeek.TUESDAY)),
        Arrays.asList(IPIMaps.asPairs(days).toArray()));
    // a missing key or a value of another type is refused
    assertThrows(NullPointerException.class, () -> IPIMaps.safeLookup(days, "we", DayOfWeek.class));
    assertThrows(RuntimeException.class, () -> IPIMaps.safeLookup(ImmutableMap.<String, Object>of("n", 1), "n", String.class));
  }

  @Test void keyListsParseAndSurviveSerialization() {
    // Plain parsing reads whitespace-separated decimal numbers; the overload with radix 16 reads
    // ff and 10 as 255 and 16.
    KeyList small = KeyList.parse(new StringReader("3 1 4"));
    assertEquals(Arrays.asList(3, 1, 4), small);
    assertEquals(Arrays.asList(255, 16), KeyList.parse(16, new StringReader("ff 10")));
    // copyOf returns an existing KeyList itself, and copyOrNull turns an empty list into null.
    assertSame(small, KeyList.copyOf(small));
    assertNull(KeyList.copyOrNull(Collections.<Integer>emptyList()));
    // Both the thirteen-element list and the three-element one are round-tripped, so serialization
    // is checked at both sizes.
    KeyList big = KeyList.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
    assertEquals(big, SerializationUtils.roundtrip(big));
    assertEquals(small, SerializationUtils.roundtrip(small));
    // KeyLists are read-only, so add is expected to throw.
    assertThrows(UnsupportedOperationException.class, () -> small.add(5));

    UUID a = UUID.randomUUID();
    UUID b = UUID.randomUUID();
    // UUIDs are picked out of surrounding text, so the labels, comma and newline are skipped.
    assertEquals(Arrays.asList(a, b), UUIDKeyList.parse(new StringReader("first " + a + ", second " + b + "\n")));
    // With the "id=" prefix only the UUID after it is taken, and the bare a on the first line is
    // ignored.
    assertEquals(Arrays.asList(b), UUIDKeyList.parse("id=", "", new StringReader(a + "\nid=" + b)));
    // The 32-digit form without hyphens parses to the same UUID.
    assertEquals(Arrays.asList(a), UUIDKeyList.parse(new StringReader(a.toString().replace("-", ""))));
    UUID[] many = new UUID[13];
    for (int i = 0; i < many.length; i++) {
      // Thirteen regular UUIDs built from i and -i; the resulting list must still equal the plain
      // array and survive serialization.
      many[i] = new UUID(i, -i);
    }
    UUIDKeyList compressed = UUIDKeyList.of(many);
    assertEquals(Arrays.asList(many), compressed);
    assertEquals(compressed, SerializationUtils.roundtrip(compressed));
    // A single-element UUID list must round-trip as well.
    assertEquals(Arrays.asList(a), SerializationUtils.roundtrip(UUIDKeyList.of(a)));
  }

  @Test void enumShardedMapKeepsEachEnumInItsOwnShard() {
    // One map takes keys of mixed types: DayOfWeek and Month each get their own shard, alongside a
    // plain String key.
    ShardedMap.EnumShardedMap<Object, String> m = IPIMaps.newEnumShardedMap();
    m.put(DayOfWeek.MONDAY, "mo");
    m.put(Month.JANUARY, "jan");
    m.put("plain", "p");
    m.put(DayOfWeek.TUESDAY, "tu");
    // size counts the entries of all shards together: four puts of distinct keys.
    assertEquals(4, m.size());
    assertEquals("jan", m.get(Month.JANUARY));
    assertTrue(m.containsKey("plain"));
    assertEquals("mo", m.remove(DayOfWeek.MONDAY));
    Map<Object, String> expected = ImmutableMap.<Object, String>of(DayOfWeek.TUESDAY, "tu", Month.JANUARY, "jan", "plain", "p");
    assertEquals(expected.keySet(), m.keySet());
    // Equality holds against an ordinary ImmutableMap, so entries are compared, not the shard
    // layout.
    assertTrue(m.equals(expected));
    assertEquals(m, SerializationUtils.roundtrip(m));
    // keys of an enum never put find nothing and create no shard
    assertNull(m.get(java.time.temporal.ChronoUnit.DAYS));
    assertNull(m.remove(java.time.temporal.ChronoUnit.DAYS));
    // "mo" left with MONDAY, so no shard still holds it.
    assertFalse(m.containsValue("mo"));
  }

  @Test void entityTreesSplitDottedKeysAndFlattenBack() {
    Map<String, Integer> flat = new LinkedHashMap<>();
    flat.put("a.x", 1);
    flat.put("a.y", 2);
    flat.put("b", 3);
    // split turns "a.x" and "a.y" into a subtree under "a", the left side of its Either, while "b"
    // stays a leaf value.
    EntityTree<String, Integer> tree = EntityTrees.split(flat);
    assertEquals(ImmutableSet.of("x", "y"), tree.get("a").getLeftValue().get().keySet());
    assertEquals(ImmutableMap.of("a", ImmutableMap.of("x", 1, "y", 2), "b", 3), EntityTrees.toNestedMaps(tree));
    // keyValuePairs rejoins paths with dots, following the insertion order of the LinkedHashMap.
    assertEquals(Arrays.asList(KeyValuePair.kv("a.x", 1), KeyValuePair.kv("a.y", 2), KeyValuePair.kv("b", 3)),
        EntityTrees.keyValuePairs(tree));

    // a key that is both a property and the parent of others keeps its value under a null key
    Map<String, Integer> clash = new LinkedHashMap<>();
    clash.put("a", 0);
    clash.put("a.x", 1);
    // Flattening gives "a" itself before "a.x", so the clash survives the round trip.
    List<?> pairs = EntityTrees.keyValuePairs(EntityTrees.split(clash));
    assertEquals(Arrays.asList(KeyValuePair.kv("a", 0), KeyValuePair.kv("a.x", 1)), pairs);
  }

  @Test void cachesComputeOnce() {
    AtomicInteger calls = new AtomicInteger();
    // computer(false, ...) wraps the lambda in a LoadingCache; calls counts how often the lambda
    // actually ran.
    LoadingCache<String, Integer> lengths = IPICaches.computer(false, s -> {
      calls.incrementAndGet();
      return s.length();
    });
    assertEquals(3, lengths.getUnchecked("abc"));
    assertEquals(3, lengths.getUnchecked("abc"));
    assertEquals(1, lengths.getUnchecked("x"));
    // Two distinct keys mean two computations; the second "abc" lookup is served from the cache.
    assertEquals(2, calls.get());
    // A negative argument to StatsOnRemoval is refused.
    assertThrows(IllegalArgumentException.class, () -> new IPICaches.StatsOnRemoval(-1));
  }
}
