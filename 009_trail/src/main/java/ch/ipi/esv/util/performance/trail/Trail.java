package ch.ipi.esv.util.performance.trail;

import java.io.Serializable;

/**
 * The {@link Milestone}s passed in the course of some processing, with their arrival times and, if tracked, the CPU
 * times of the thread at each of them.
 * @see Trails
 */
public interface Trail extends Serializable {

  /** @return The number of milestones hit. */
  int getLength();

  /** @return The wall-clock nanoseconds between the first and the last milestone. */
  long getDuration();

  /** @return The CPU nanoseconds between the first and the last milestone, or -1 if not tracked. */
  long getCPUDuration();

  /** Hands each segment and each of its milestones, in order, to the given visitor. */
  void visitMilestones(MilestoneVisitor visitor);

  /**
   * Receives the segments and milestones of a {@link Trail}.
   */
  interface MilestoneVisitor {
    /** Called before the milestones of a segment, recorded in the given environment from {@code startMillis} on. */
    void startSegment(String environmentDescription, long startMillis);

    /** Called for each milestone with its arrival nanos and CPU nanos (-1 if not tracked). */
    void visit(Milestone m, Long arrival, Long cpuTime);
  }

  /**
   * Processes completed {@link Trail}s.
   */
  interface Analyzer {
    /**
     * A detached nested trail reaches the analyzer on its own, before its parent. A nested trail
     * that is integrated is seen only inside its parent.
     */
    void analyzeTrail(Trail trail);

    /** Releases the resources of this analyzer. */
    void shutdown();
  }
}
