package ch.ipi.esv.util.performance.trail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

/** Test {@link Trails.TrailManager} over a plain stack, plus helpers shared by the trail tests. */
public class StackTrailManager extends Trails.TrailManager {
  /**
   * A plain deque owned by this instance. It is not per thread, so every thread hitting through
   * this manager shares it.
   */
  private final Deque<Trails.SegmentedTrail> stack = new ArrayDeque<>();

  @Override
  protected Deque<Trails.SegmentedTrail> getTrailStack() {
    return stack;
  }

  /** Records a trail START_0, the given milestones, FINISH_0 and returns it. */
  public Trail record(String... milestones) {
    // The level follows the nesting: called inside an open trail, this records START_1 and
    // FINISH_1.
    start();
    for (String m : milestones)
      Milestone.valueOf(m).hit();
    return finish();
  }

  /** @return The milestone names of the given trail, in order. */
  public static List<String> names(Trail t) {
    // The first element of each hit is its milestone.
    return Trails.getMilestoneLog(t).stream().map(h -> h.getFirst().getName()).collect(Collectors.toList());
  }
}
