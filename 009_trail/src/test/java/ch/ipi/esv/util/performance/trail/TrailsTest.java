/*
 * Checks how a TrailManager records milestone hits into trails. Hits with no active trail are
 * ignored, nested trails are integrated into or kept apart from their parent, and finished trails
 * are handed to the analyzer. The analyzer set by collect appends each trail it receives to a list
 * and is detached after each test. Also checks that a serialized trail gains two extra milestones
 * when written and read.
 */
package ch.ipi.esv.util.performance.trail;

import static ch.ipi.esv.util.performance.trail.StackTrailManager.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.tuple.Tuple3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrailsTest {
  private static final Milestone A = Milestone.valueOf("A");
  private static final Milestone B = Milestone.valueOf("B");

  private final StackTrailManager manager = new StackTrailManager();
  private final List<Trail> analyzed = new ArrayList<>();

  @AfterEach
  void detach() {
    manager.detachAndShutdownAnalyzer();
  }

  private void collect() {
    manager.setAnalyzer(new Trail.Analyzer() {
      @Override public void analyzeTrail(Trail trail) { analyzed.add(trail); }
      @Override public void shutdown() { }
    });
  }

  @Test
  void recordsHitsIntoTheCurrentTrailAndHandsItToTheAnalyzer() {
    collect();
    A.hit(); // no active trail: ignored
    // finish returns null when no trail has been started.
    assertNull(manager.finish());

    Trail t = manager.record("A", "B", "A", "C");

    assertEquals(List.of(t), analyzed);
    // record wraps the hits in START_0 and FINISH_0, so four hits give a length of six.
    assertEquals(List.of("START_0", "A", "B", "A", "C", "FINISH_0"), names(t));
    assertEquals(6, t.getLength());
    assertTrue(Trails.TO_STRING_PATTERN.matcher(t.toString()).matches(), t.toString());
    List<? extends Tuple3<Milestone, Long, Long>> log = Trails.getMilestoneLog(t);
    // The duration is the arrival nanos, the second tuple element, of FINISH_0 minus those of
    // START_0.
    assertEquals(log.get(5).getSecond() - log.get(0).getSecond(), t.getDuration());
    // from the first A to the last A
    assertEquals(log.get(3).getSecond() - log.get(1).getSecond(), Trails.nanosBetweenFirstLast(t, A, A));
    // B is never hit after C
    assertNull(Trails.nanosBetweenFirstLast(t, Milestone.valueOf("C"), B));
    // A milestone that was never hit also gives null.
    assertNull(Trails.nanosBetweenFirstLast(t, Milestone.valueOf("X"), A));
  }

  @Test
  void nestedTrailIsIntegratedIntoItsParentUnlessEmptyOrDetached() {
    collect();
    manager.start();
    A.hit();
    // A nested start opens level 1; once integrated, it appears in the parent as START_1 …
    // FINISH_1.
    manager.start();
    B.hit();
    manager.finish();
    manager.start(); // empty nested trail: skipped
    manager.finish();
    manager.start(false, false); // not integrated: analyzed on its own, without CPU times
    B.hit();
    Trail detached = manager.finish();
    Trail outer = manager.finish();

    // The detached trail is analyzed when it finishes, before its parent, while the integrated
    // child is not handed over on its own.
    assertEquals(List.of(detached, outer), analyzed);
    assertEquals(List.of("START_0", "A", "START_1", "B", "FINISH_1", "FINISH_0"), names(outer));
    assertEquals(List.of("START_1", "B", "FINISH_1"), names(detached));
    // -1 means CPU times were not tracked, as requested by start(false, false).
    assertEquals(-1L, detached.getCPUDuration());
    assertTrue(Trails.TO_STRING_PATTERN.matcher(outer.toString()).matches(), outer.toString());
  }

  @Test
  void serializedTrailContinuesInANewSegment() throws Exception {
    Trail t = manager.record("A");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(t);
    }
    Trail copy = (Trail) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

    // Writing and then reading the trail appends SERIALIZE and DESERIALIZE, so the copy has five
    // milestones.
    assertEquals(List.of("START_0", "A", "FINISH_0", "SERIALIZE", "DESERIALIZE"), names(copy));
    assertTrue(Trails.TO_STRING_PATTERN.matcher(copy.toString()).matches(), copy.toString());
    // compatibleOrNull returns a deserialized trail as the same instance and returns null for
    // null.
    assertSame(copy, Trails.TrailManager.compatibleOrNull(copy));
    assertNull(Trails.TrailManager.compatibleOrNull(null));
  }
}
