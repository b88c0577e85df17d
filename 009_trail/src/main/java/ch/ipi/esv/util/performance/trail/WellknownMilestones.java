package ch.ipi.esv.util.performance.trail;

/**
 * This class contains commonly used {@link Milestone}s.
 */
public class WellknownMilestones {

  public static final Milestone MS_ENQUEUE = Milestone.valueOf("JMS_ENQUEUE");
  public static final Milestone MS_RECEIVE = Milestone.valueOf("JMS_RECEIVE");

  /**
   * Holds constants only; the private constructor prevents instantiation.
   */
  private WellknownMilestones() { 
  }
}
