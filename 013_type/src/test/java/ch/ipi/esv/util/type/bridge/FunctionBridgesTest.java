/*
 * Checks how functions, predicates and suppliers are built from "Class::method" spec strings with
 * bound arguments, and how they wrap to and from Guava types. It also covers stateful and composed
 * predicates, Splitr and StreamBridge splitting and collecting, and close handlers that all run
 * even when one fails.
 */
package ch.ipi.esv.util.type.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.MultiCauses;
import ch.ipi.esv.util.type.bridge.function.Func;
import ch.ipi.esv.util.type.bridge.function.Pred;
import ch.ipi.esv.util.type.bridge.function.Sup;
import ch.ipi.esv.util.type.bridge.iteration.Collectrs;
import ch.ipi.esv.util.type.bridge.iteration.Splitr;
import ch.ipi.esv.util.type.bridge.iteration.Splitrs;
import ch.ipi.esv.util.type.bridge.iteration.StreamBridge;
import ch.ipi.esv.util.type.bridge.iteration.StreamBridges;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPIPredicates;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FunctionBridgesTest {

  @Test void methodSpecsBecomeFunctionsWithBoundArguments() {
    // A bare String resolves to java.lang.String, and the empty parentheses pick the overload
    // without arguments.
    Function<String, String> upper = Fun.fn("String::toUpperCase()");
    // Without a parameter list the method is found by name; "!" is bound as the argument after the
    // input, which gives "ab!".
    Function<String, String> bang = Fun.fn("java.lang.String::concat", "!");
    // For a static method the input fills the first parameter and 4 the second, so "ab" is padded
    // on the left to four characters.
    Function<String, String> pad = Fun.fn("org.apache.commons.lang3.StringUtils::leftPad(String,int)", 4);
    assertEquals("AB", upper.apply("ab"));
    assertEquals("ab!", bang.apply("ab"));
    assertEquals("  ab", pad.apply("ab"));
    // compose chains the two functions, turning "ab" into "AB!".
    assertEquals("AB!", Fun.compose(bang, upper).apply("ab"));
    // a bound argument of the wrong type, and a spec without "::"
    assertThrows(IllegalArgumentException.class, () -> Fun.fn("java.lang.String::concat", 42));
    assertThrows(IllegalArgumentException.class, () -> Fun.fn("String.toUpperCase"));
  }

  @Test void guavaBridgesWrapAndUnwrap() {
    Func<String, Integer> length = GuavaBridges.func("String::length");
    // A Func works directly as a Guava Function: the lengths of "" and "abc" are 0 and 3.
    assertEquals(Arrays.asList(0, 3), ImmutableList.copyOf(Iterables.transform(Arrays.asList("", "abc"), length)));
    // Wrapping something that already is a Func returns it unchanged.
    assertSame(length, GuavaBridges.func(length));

    Pred<String> empty = GuavaBridges.pred("String::isEmpty");
    assertTrue(empty.test(""));
    Predicate<String> guava = GuavaBridges.pred(empty);
    assertFalse(guava.apply("x"));
    // Converting a Guava predicate to Pred and back yields the original instance, not a double
    // wrapper.
    assertSame(guava, GuavaBridges.pred(GuavaBridges.pred(guava)));

    // Each get calls the StringBuilder(String) constructor with "x" again, so the instances
    // differ.
    Sup<StringBuilder> builders = GuavaBridges.constr(StringBuilder.class, "x");
    StringBuilder first = builders.get();
    assertEquals("x", first.toString());
    assertNotSame(first, builders.get());
  }

  @Test void predicatesComposeNegateAndRemember() {
    // "ab" is bound as the argument of startsWith.
    Predicate<String> ab = IPIPredicates.pred("String::startsWith(String)", "ab");
    assertTrue(ab.apply("abc"));
    assertFalse(IPIPredicates.not(ab).apply("abc"));
    // Fun.str first turns the input into a String, so a StringBuilder holding "ab" passes.
    Predicate<Object> viaStr = IPIPredicates.compose(ab, Fun.str());
    assertTrue(viaStr.apply(new StringBuilder("ab")));
    // nullsafe answers false for null without calling ab.
    assertFalse(IPIPredicates.nullsafe(ab, false).apply(null));
    assertEquals(Arrays.asList("a", "b", "a"),
        IPIPredicates.selectIntoList(Arrays.asList("a", "b", "c", "a"), IPIPredicates.<String>firstSeen(2)));
    // notSeen drops repeats; both predicates keep state, so each is created for a single use.
    assertEquals(Arrays.asList("a", "b"), IPIPredicates.selectIntoList(Arrays.asList("a", "b", "a"), IPIPredicates.<String>notSeen()));
    // a method that does not return a boolean cannot be a predicate
    assertThrows(IllegalArgumentException.class, () -> IPIPredicates.pred("String::length"));
  }

  @Test void streamBridgesSplitAndCollect() {
    // One add and one varargs add give a, b, c, d.
    StreamBridge<String> stream = StreamBridges.<String>builder().add("a").add("b", "c", "d").build();
    Splitr<String> suffix = stream.spliterator();
    // The split takes the prefix a, b, and suffix keeps c, d.
    Splitr<String> prefix = suffix.trySplit();
    assertEquals(2, prefix.getExactSizeIfKnown());
    assertEquals(Arrays.asList("a", "b"), Collectrs.collect(prefix, new Collectrs.SafeListCollector<String>()));
    List<String> seen = new ArrayList<>();
    assertTrue(suffix.tryAdvance(seen::add));
    // After c is consumed, one element remains.
    assertEquals(1, suffix.estimateSize());
    suffix.forEachRemaining(seen::add);
    assertEquals(Arrays.asList("c", "d"), seen);
    // An exhausted splitr reports false.
    assertFalse(suffix.tryAdvance(seen::add));

    Splitr<String> single = Splitrs.forList(Arrays.asList("x", null), 0);
    single.tryAdvance(s -> { });
    // The test expects no split once the first element of this splitr has been consumed.
    assertNull(single.trySplit());
    // nulls are kept, in a list that allows them
    assertEquals(Arrays.asList("a", null), Collectrs.collect(Arrays.asList("a", null), new Collectrs.SafeListCollector<String>(2)));
  }

  @Test void closeRunsEveryHandlerAndReportsFailures() {
    List<String> closed = new ArrayList<>();
    StreamBridge<String> stream = StreamBridges.<String>builder().add("a").build();
    // onClose returns the stream, so handlers can be chained.
    stream.onClose(() -> { throw new IllegalStateException("first fails"); }).onClose(() -> closed.add("second"));
    // The first handler throws, yet the second still runs, and close reports the failure as a
    // MultiCauses.
    assertThrows(MultiCauses.class, stream::close);
    assertEquals(Arrays.asList("second"), closed);
  }
}
