package ch.ipi.esv.util.performance.trail;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A named point of a {@link Trail}; milestones are equal by name. The name must not contain whitespace.
 */
public final class Milestone implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The level follows the underscore: start(1) gives "START_1" and finish(1) gives "FINISH_1".
   */
  private static final String START = "START_";
  private static final String FINISH = "FINISH_";

  private final String name;

  private Milestone(String name) {
    this.name = name;
  }

  public static @Nonnull Milestone valueOf(String name) {
    // Each call returns a new instance; instances with the same name are interchangeable, since
    // equality is by name.
    return new Milestone(name);
  }

  /** @return The milestone opening a trail of the given nesting level. */
  public static @Nonnull Milestone start(int level) {
    return valueOf(START + level);
  }

  /** @return The milestone closing a trail of the given nesting level. */
  public static @Nonnull Milestone finish(int level) {
    return valueOf(FINISH + level);
  }

  /**
   * The test is by prefix only, so valueOf("START_x") also counts as a start.
   */
  public static boolean isStart(Milestone m) {
    return m.name.startsWith(START);
  }

  public static boolean isFinish(Milestone m) {
    return m.name.startsWith(FINISH);
  }

  public @Nonnull String getName() {
    return name;
  }

  /**
   * Records this milestone in the current trail of each known {@link Trails.TrailManager}; does nothing where no trail
   * is active.
   */
  public void hit() {
    // One hit reaches every known manager, not just one.
    for (Trails.TrailManager manager : Trails.TrailManager.getKnownManagers())
      manager.hit(this);
  }

  @Override
  public boolean equals(Object obj) {
    // Only the name counts, which keeps this consistent with hashCode.
    return obj instanceof Milestone && name.equals(((Milestone) obj).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
