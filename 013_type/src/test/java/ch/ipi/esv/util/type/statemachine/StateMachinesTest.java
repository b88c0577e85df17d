/*
 * Exercises state machines built from a text spec, from the fluent builder and from the bundled
 * submission workflow. The spec joins states by arrows into chains ended by semicolons, with line
 * comments; _START marks the following state as a start state and _ANY gives every state an edge
 * to the target. Malformed input throws IllegalArgumentException.
 */
package ch.ipi.esv.util.type.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CharSource;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StateMachinesTest {

  /**
   * Five real states; _START and _ANY are markers, not states, as the state set below shows, and
   * each arrow of a chain adds one transition.
   */
  private static final String SPEC = "_START -> draft -> submitted -> accepted; // happy path\n"
      + "submitted -> rejected;\n"
      + "_ANY -> cancelled\n";

  @Test void specBuildsStatesStartsAndTransitions() {
    StateMachine<String, String, Object> sm = StateMachines.builderFromSpec(CharSource.wrap(SPEC)).build();
    assertEquals(ImmutableSet.of("draft", "submitted", "accepted", "rejected", "cancelled"), sm.getStates());
    assertEquals(ImmutableSet.of("draft"), sm.getStartStates());
    assertTrue(StateMachines.isValidTransition(sm, "draft", "submitted", null));
    assertFalse(StateMachines.isValidTransition(sm, "draft", "accepted", null));
    assertTrue(StateMachines.isValidTransition(sm, "accepted", "cancelled", null));
    // The spec text is kept verbatim, comment and newlines included.
    assertEquals(SPEC, sm.getSpecification().get().toString());

    // Cancelled is the only terminal state, since accepted and rejected each still have the _ANY
    // edge to cancelled.
    Tuple2<Set<String>, Set<String>> ends = StateMachines.determineInitialAndTerminalStates(sm, true, null);
    assertEquals(ImmutableSet.of("draft"), ends.getFirst());
    assertEquals(ImmutableSet.of("cancelled"), ends.getSecond());
    // Eight matches three chain edges plus one _ANY edge into cancelled from each of the five
    // states.
    assertEquals(8, StateMachines.buildTransitionTable(sm, null).size());
  }

  @Test void submissionWorkflowStartsReady() {
    StateMachine<String, String, Object> sm = StateMachines.getSubmissionWorkflow().build();
    assertEquals(ImmutableSet.of("BEREIT", "EINGEREICHT", "ANGENOMMEN", "ABGELEHNT"), sm.getStates());
    assertEquals(ImmutableSet.of("BEREIT"), sm.getStartStates());
    assertTrue(StateMachines.isValidTransition(sm, "EINGEREICHT", "ABGELEHNT", null));
    assertFalse(StateMachines.isValidTransition(sm, "BEREIT", "ANGENOMMEN", null));
  }

  @Test void builderKeepsSynonymsAndCachesBySpec() {
    StateMachine<Integer, String, Object> sm = StateMachines.<Integer, String, Object>builder()
        .state(1, "one").state(1, "eins").state(2, "two")
        .start(1).transition(1, 2).withIdempotentTransitions().build();
    // The first representation given for a value becomes its default and later ones are synonyms,
    // all of which parse back to the value.
    assertEquals(Integer.valueOf(1), sm.parseState("eins").get());
    assertEquals("one", sm.getDefaultRepresentation(1));
    assertEquals(ImmutableSet.of("eins"), ImmutableSet.copyOf(sm.getSynonyms(1)));
    // With idempotent transitions a move from a state to itself is valid even for 2, which has no
    // declared transition.
    assertTrue(sm.isValidTransition(2, 2, null));
    assertFalse(sm.isValidTransition(2, 1, null));

    LoadingCache<String, StateMachine<String, String, Object>> cache = StateMachines.cacheBySpec(1, TimeUnit.MINUTES, null);
    // Equal spec strings give the same machine instance while the one-minute entry is alive.
    assertSame(cache.getUnchecked(SPEC), cache.getUnchecked(SPEC));
  }

  @Test void unknownStatesAndMisplacedAnyAreRefused() {
    StateMachine<String, String, Object> sm = StateMachines.builderFromSpec(CharSource.wrap(SPEC)).build();
    assertThrows(IllegalArgumentException.class, () -> StateMachines.isValidTransition(sm, "draft", "archived", null));
    // A transition between states never declared with state is refused at once.
    assertThrows(IllegalArgumentException.class, () -> StateMachines.builder().transition("a", "b"));
    // _ANY is accepted as a source but refused as a target.
    assertThrows(IllegalArgumentException.class, () -> StateMachines.builderFromSpec(CharSource.wrap("a -> _ANY")));
    assertThrows(IllegalArgumentException.class, () -> sm.getDefaultRepresentation("archived"));
  }
}
