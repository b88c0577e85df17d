package ch.ipi.esv.util.performance.trail;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.performance.VMMetrics;
import ch.ipi.esv.util.type.tuple.Triple;
import ch.ipi.esv.util.type.tuple.Tuple3;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * This class contains utility methods related to {@link Trail}s and analyzing them.
 */
public class Trails {
  /** Regular expression matching the {@link SegmentedTrail#toString()} format. */
  public static final Pattern TO_STRING_PATTERN = Pattern.compile(SegmentedTrail.TO_STRING_REGEX);
  
  /** The number of nanoseconds that make up one millisecond. */
  private static final long NANOS_PER_MILLI = 1000000L;
  
  // marker value used where CPU time is not tracked
  private static final Long NO_CPU_TRACK = Long.valueOf(-1L);

  // utility class; no instantiation
  private Trails() { }
  
  /**
   * Convenience method to detach the current {@link Trail.Analyzer} from all known managers and shut it down. The default
   * analyzer is also removed, meaning that newly created managers are not associated with an analyzer unless one is
   * explicitly set with {@link #setAnalyzer(Trail.Analyzer)}.
   */
  public static void detachAndShutdownAnalyzer() {
    setAnalyzer(null);
  }

  /**
   * Installs the given {@link Trail.Analyzer} as the default for future {@link TrailManager}s and on all existing ones.
   * Analyzers that were previously installed on the existing managers are shut down.
   */
  public static void setAnalyzer(@Nullable Trail.Analyzer analyzer) {
    // The default is set before the loop, so a manager whose registration reads the default after
    // this point also gets the new analyzer. An old analyzer shared by several managers has
    // shutdown() called once per manager that held it.
    TrailManager.setDefaultAnalyzer(analyzer);
    for (TrailManager manager : TrailManager.getKnownManagers())
      manager.setAnalyzer(analyzer);
  }
  
  /**
   * Collects all milestones of the given trail in visiting order, each together with its arrival time and CPU time in
   * nanoseconds (the CPU time is -1 where it is not tracked).
   */
  @Nonnull 
  public static List<? extends Tuple3<Milestone, Long, Long>> getMilestoneLog(Trail t) {
    final List<Triple<Milestone, Long, Long>> points = Lists.newLinkedList();
    t.visitMilestones(new Trail.MilestoneVisitor() {
      @Override public void startSegment(String environmentDescription, long startMillis) { }
      @Override public void visit(Milestone m, Long arrival, Long cpuTime) { points.add(Tuples.triple(m, arrival, cpuTime)); }
    });
    return points;
  }

  /**
   * Convenience method to extract the wall-clock time that elapsed between two milestones. The visitor starts watching
   * on the first arrival of {@code first} and takes the last arrival of {@code last} after that.
   * Furthermore, note that due to the nature of {@link System#nanoTime() nanoTime()}, timing differences are signed.
   * @return The (signed) number of nanoseconds that elapsed between {@code first} and {@code last}, if they are contained 
   * by the given trail; otherwise, {@code null} is delivered.
   * @see Trail#visitMilestones(ch.ipi.esv.util.performance.trail.Trail.MilestoneVisitor ) 
   * Trail.visitMilestones(...)
   */
  @CheckForNull
  public static Long nanosBetweenFirstLast(Trail t, Milestone first, Milestone last) {
    FirstLastVisitor firstLast = new FirstLastVisitor(last, first);
    t.visitMilestones(firstLast);
    return firstLast.getDifferenceBetweenLastAndFirstArrival();
  }
  
  /* ***********************************************************************************************************************
  * TrailManager abstract implementation
  *************************************************************************************************************************/
  
  /**
   * Abstract manager of a stack of active {@link Trail}s; subclasses provide the stack itself. Trails are
   * {@linkplain #start() started}, receive {@linkplain #hit(Milestone) milestones} and are {@linkplain #finish() finished},
   * after which they are either integrated into the enclosing trail or handed to the installed {@link Trail.Analyzer}.
   * @see Trail.Analyzer
   */
  public static abstract class TrailManager {
    /**
     * Managers are held weakly so this registry never keeps a manager alive; cleared references
     * are pruned in getKnownManagers().
     */
    private static final List<WeakReference<TrailManager>> KNOWN_MANAGERS = Lists.newArrayListWithCapacity(4);
    private static volatile @CheckForNull Trail.Analyzer defaultAnalyzer;

    private volatile Trail.Analyzer analyzer;
    
    protected TrailManager() {
      registerManagerAndSetDefaultAnalyzer(this);
    }
    
    /**
     * Runtime type check.
     * @throws IllegalArgumentException if the given trail is not a {@link SegmentedTrail}
     */
    static @Nonnull SegmentedTrail compatible(Trail t) {
      if (t instanceof SegmentedTrail)
        return (SegmentedTrail) t;

      throw new IllegalArgumentException("the given trail is not compatible");
    }

    /**
     * {@linkplain #compatible(Trail) Runtime type check} for public consumption.
     * @param t The given reference.
     * @return Either {@code t}, or {@code null} if it is not of the correct type
     */
    public static @CheckForNull Trail compatibleOrNull(@Nullable Trail t) {
      return t instanceof SegmentedTrail ? t : null;
    }

    /**
     * Adds the given manager to the known ones and assigns the default analyzer if installed.
     * <p>Note that this method must only be called from the {@linkplain TrailManager constructor}.</p> 
     */
    private static void registerManagerAndSetDefaultAnalyzer(TrailManager manager) {
      // The manager is registered before the default is read, so a default installed later is
      // still applied to it by Trails.setAnalyzer().
      KNOWN_MANAGERS.add(new WeakReference<TrailManager>(manager));
      Trail.Analyzer analyzer = defaultAnalyzer;
      if (analyzer != null)
        manager.setAnalyzer(analyzer);
    }
    
    /**
     * Returns the list of known managers, dropping the references to the ones that were already GC'd.
     * @return All the known managers that are still alive.
     */
    static List<TrailManager> getKnownManagers() {
      ImmutableList.Builder<TrailManager> known = ImmutableList.builder();
      // Iterates with an explicit iterator so that cleared references can be removed during the
      // same pass; the result is an immutable snapshot.
      for (Iterator<WeakReference<TrailManager>> managers = KNOWN_MANAGERS.iterator(); managers.hasNext(); ) {
        WeakReference<TrailManager> ref = managers.next();
        TrailManager m = ref.get();
        if (m != null)
          known.add(m);
        else
          managers.remove();
      }
      return known.build();
    }
    
    static void setDefaultAnalyzer(@Nullable Trail.Analyzer analyzer) {
      TrailManager.defaultAnalyzer = analyzer;
    }
    
    /**
     * Returns the stack of currently active trails, i.e., {@linkplain #start() started} but not yet
     * {@linkplain #finish() finished}. The objects returned by {@link #start(boolean, boolean)} are pushed here,
     * and retrieved again by {@link #finish()}.
     * @return The {@link Deque} holding the active {@link SegmentedTrail} instances.
     */
    protected abstract @Nonnull Deque<SegmentedTrail> getTrailStack();

    /**
     * Starts a new trail with result integration and CPU time tracking enabled; equivalent to
     * {@link #start(boolean, boolean) start(true, true)}.
     * @return The newly started {@link SegmentedTrail}, now on top of the {@linkplain #getTrailStack() trail stack}.
     */
    public final @Nonnull SegmentedTrail start() {
      return start(true, true);
    }
    
    /**
     * Starts a new trail and pushes it onto the {@linkplain #getTrailStack() trail stack}. Its level is the number
     * of trails that were already on the stack.
     * @param integrate If set, the finished trail is integrated into the enclosing trail, if there is one; otherwise it
     * is passed to the {@link Trail.Analyzer#analyzeTrail(Trail) Analyzer}.
     * @param trackCPU If set and supported, the thread's CPU time is recorded with each milestone.
     * @return The newly started {@link SegmentedTrail}, now on top of the {@linkplain #getTrailStack() trail stack}.
     */
    public final @Nonnull SegmentedTrail start(final boolean integrate, final boolean trackCPU) {
      final Deque<SegmentedTrail> trails = getTrailStack();
      // The level is the stack size before the push, so the outermost trail gets level 0. finish()
      // uses the size after its pop, which is the same number, so start and finish milestones
      // share a level.
      final int level = trails.size();
      SegmentedTrail t = new SegmentedTrail(level, integrate, trackCPU);
      trails.push(t);
      return t;
    }
    
    /**
     * Returns the current {@link SegmentedTrail} of this trail manager's implementation. This is always either the last
     * one {@link #start() started}, which has not yet been {@link #finish() finished}, or {@code null}.
     */
    public final @CheckForNull SegmentedTrail getCurrent() {
      return getTrailStack().peek();
    }
    
    /**
     * Marks the current {@link SegmentedTrail} in the trail stack as <em>entered</em> the given {@link Milestone}, i.e.
     * adds it to the trail, storing the {@link System#nanoTime() arrival timestamp} and, if tracked, the
     * {@link VMMetrics#getCurrentThreadCPUnanos() CPU time} of the current thread.
     * @param milestone The reached milestone.
     * @see #start()
     * @see #finish()
     */
    public final void hit(Milestone milestone) {
      SegmentedTrail trail = getCurrent();
      if (trail != null)
        trail.stepTo(milestone);
    }

    /**
     * Pushes {@code target} onto the trail stack, applies the given {@code fun}ction and pops {@code target} again,
     * so that the milestones hit during the function are collected in {@code target}.
     * @param target The trail that is to collect the milestones.
     * @param fun The function to apply within the target {@link SegmentedTrail}.
     * @param arg The argument to {@link Function#apply(Object) apply} the function to.
     * @return The function's result.
     * @throws IllegalStateException if the trail popped after function application is not {@code target}.
     */
    public <A, B> B applyFunctionCollectingMilestones(final SegmentedTrail target, Function<A, B> fun, final A arg) {
      // Because the check runs in finally, an IllegalStateException thrown there replaces any
      // exception thrown by fun.
      try {
        getTrailStack().push(target);
        return fun.apply(arg);
      }
      finally {
        SegmentedTrail after = getTrailStack().poll();
        if (after != target)
          throw new IllegalStateException("trail stack discipline got mangled");
      }
    }

    /**
     * Finishes the current trail: it is popped from the trail stack and receives a
     * {@link Milestone#finish(int) finishing milestone}. If there is an enclosing trail and the finished one should be
     * integrated, it is integrated there; otherwise it is passed to the {@link Trail.Analyzer} if one is
     * {@link #setAnalyzer(Trail.Analyzer) set}.
     * @return The finished trail, or {@code null} if there was none.
     */
    public final @CheckForNull SegmentedTrail finish() {
      Deque<SegmentedTrail> trails = getTrailStack();
      SegmentedTrail current = trails.poll();
      if (current != null) {
        // Hit on the popped trail, so the finishing milestone is part of what is integrated or
        // analyzed.
        current.stepTo(Milestone.finish(trails.size()));
        SegmentedTrail remaining = trails.peek();
        // A trail that should not integrate, or that has no enclosing trail, goes to the analyzer;
        // with no analyzer installed it is only returned.
        if (remaining != null && current.shouldIntegrate())
          remaining.integrate(current);
        else
          analyze(current);
      }
      return current;
    }
    
    private void analyze(SegmentedTrail finished) {
      Trail.Analyzer analyzer = this.analyzer;
      if (analyzer != null)
        analyzer.analyzeTrail(finished);
    }
    
    /**
     * Installs the given {@link Trail.Analyzer} to process the completed {@link Trail}s of this
     * {@link TrailManager}. When a different analyzer was previously installed, it is
     * {@linkplain Trail.Analyzer#shutdown() shut down}.
     * @return If any, the analyzer that was previously installed.
     */
    public final @CheckForNull Trail.Analyzer setAnalyzer(@Nullable Trail.Analyzer analyzer) {
      final Trail.Analyzer old = this.analyzer;
      // Installing the same instance again neither replaces it nor shuts it down.
      if (old != analyzer) {
        this.analyzer = analyzer;
        if (old != null)
          old.shutdown();
      }
      return old;
    }
    
    /**
     * Convenience method to detach the current {@link Trail.Analyzer} of this manager and shut it down.
     * @return If any, the analyzer that was previously installed.
     */
    public final @CheckForNull Trail.Analyzer detachAndShutdownAnalyzer() {
      return setAnalyzer(null);
    }
  }
  
  /* ***********************************************************************************************************************
   * Trail implementations
   *************************************************************************************************************************/
  
  /**
   * Trail made up of one or more segments, each of which was recorded within a single environment.
   */
  public static class SegmentedTrail implements Trail {
    private static final long serialVersionUID = 1998465574L;

    private static final String TO_STRING_SINGLE_TIME_REGEX = "\\d* :[mn]s ";
    private static final String SEGMENT_SPACE_REGEX = " " + TO_STRING_SINGLE_TIME_REGEX;
    private static final String HEADER_REGEX = String.format(
        "\\(:TOTAL %s(%s)?\\)", TO_STRING_SINGLE_TIME_REGEX, TO_STRING_SINGLE_TIME_REGEX);
    private static final String HIT_LIST_REGEX = String.format(
        "\\((?::\\S+ %s(%s)?)*:\\S+\\)", TO_STRING_SINGLE_TIME_REGEX, TO_STRING_SINGLE_TIME_REGEX);
    /**
     * Must stay in sync with toString() and formatNanos(); Trails.TO_STRING_PATTERN is compiled
     * from this string.
     */
    private static final String TO_STRING_REGEX = String.format(
        "\\(%s(?:%s%s)*%s\\)", HEADER_REGEX, HIT_LIST_REGEX, SEGMENT_SPACE_REGEX, HIT_LIST_REGEX);

    // runtime markers
    private static final Milestone MS_SERIALIZE = Milestone.valueOf("SERIALIZE");
    private static final Milestone MS_DESERIALIZE = Milestone.valueOf("DESERIALIZE");
    
    private final boolean integrate;
    private final LinkedList<TrailSegment> segments = Lists.newLinkedList();

    protected SegmentedTrail(int level, boolean integrate, boolean trackCPU) {
      this.integrate = integrate;
      Milestone start = Milestone.start(level);
      startSegment(start, trackCPU);
    }
    
    /**
     * A list with no entries gives a trail with no segments, on which getDuration() and stepTo()
     * throw NoSuchElementException from the empty list.
     */
    private SegmentedTrail(List<Triple<String, Long, List<Triple<Milestone, Long, Long>>>> segments) {
      this.integrate = false;
      for (Triple<String, Long, List<Triple<Milestone, Long, Long>>> segment : segments)
        this.segments.add(TrailSegment.from(segment));
    }
    
    /**
     * Rebuilds a trail from its nested list form: one {@link Triple} of environment, start time in milliseconds
     * and milestone hits per segment. The resulting trail is not integrated into an enclosing one.
     */
    public static SegmentedTrail from(final List<Triple<String, Long, List<Triple<Milestone, Long, Long>>>> segments) {
      return new SegmentedTrail(segments);
    }

    private Object writeReplace() {
      // Serialization hook: the marker is hit on this instance before it is written, so the
      // sending side's trail keeps the SERIALIZE milestone too.
      stepTo(MS_SERIALIZE);
      return this;
    }
    
    private Object readResolve() {
      // Deserialization hook: starts a new segment, taking this VM's identifier and current time,
      // because nanoTime() values from the sending VM cannot be compared with local ones. CPU
      // tracking follows the last segment.
      stepToNewSegment(MS_DESERIALIZE);
      return this;
    }
    
    private void startSegment(Milestone first, boolean trackCPU) {
      segments.add(new TrailSegment(first, trackCPU));
    }
    
    private @Nonnull TrailSegment currentSegment() {
      return segments.getLast();
    }
      
    protected void stepTo(Milestone next) {
      currentSegment().stepTo(next);
    }
    
    protected void stepToNewSegment(Milestone next) {
      startSegment(next, currentSegment().isTrackingCPU());
    }
    
    boolean shouldIntegrate() {
      return integrate;
    }
    
    /**
     * Segments are merged into the current segment while they share its environment and do not
     * start earlier. From the first one that fails this, that segment and all after it are
     * appended as separate segments. For example, with other's segments A(same VM), B(other VM),
     * C(same VM), A is merged and both B and C are appended.
     */
    void integrate(final SegmentedTrail other) {
      final TrailSegment target = currentSegment();
      boolean append = true;
      for (TrailSegment segment : other.segments) {
        append = append && target.isInSameEnvironmentAndNotLaterThan(segment);
        if (append) 
          target.integrate(segment);
        else
          segments.add(segment);
      }
    }
    
    @Override
    public int getLength() {
      int sum = 0;
      for (TrailSegment segment : segments)
        sum += segment.getLength();
      return sum;
    }
    
    @Override
    public long getDuration() {
      final TrailSegment firstSegment = segments.getFirst();
      int numSegments = segments.size();
      // when it's just one, be quick and short
      if (numSegments == 1)
        return firstSegment.getDuration();
      
      final TrailSegment lastSegment = segments.getLast();
      // Within one environment, the span from the first arrival to the last one already includes
      // the gaps between segments.
      long segmentSpanning = TrailSegment.sameEnvironmentSpanningDuration(firstSegment, lastSegment);
      // when the total can be spanned be quick, too
      if (segmentSpanning != TrailSegment.UNKNOWN_DIFFERENT_HOST)
        return segmentSpanning;
      
      // the expensive, bulletproof way
      long sum = 0;
      TrailSegment previousSegment = null;
      for (TrailSegment segment : segments) {
        if (previousSegment != null) {
          sum += TrailSegment.getSegmentSpaceNanos(previousSegment, segment);
        }
        sum += segment.getDuration();
        previousSegment = segment;
      }
      return sum;
    }

    @Override
    public long getCPUDuration() {
      long sum = 0;
      for (TrailSegment segment : segments) {
        long cpuDuration = segment.getCPUDuration();
        // If any segment does not track CPU time, the whole trail reports -1 rather than a partial
        // sum.
        if (cpuDuration == NO_CPU_TRACK)
          return NO_CPU_TRACK;
        sum += cpuDuration;
      }
      return sum;
    }

    @Override
    public void visitMilestones(MilestoneVisitor visitor) {
      for (final TrailSegment segment : segments)
        segment.visitMilestones(visitor);
    }
    
    /** 
     * {@inheritDoc}
     * <p>The format is {@code (HEADER SEGMENT { SPACE SEGMENT })}, where</p>
     * <ul>
     * <li>{@code HEADER} is {@code (:TOTAL WALL [CPU])} with the total wall-clock time and, if tracked, the CPU time;</li>
     * <li>{@code SEGMENT} is {@code (:MILESTONE { WALL-DELTA [CPU-DELTA] :MILESTONE })};</li>
     * <li>{@code SPACE} is the time elapsed between two segments;</li>
     * <li>each time is formatted as {@code N :ms } or {@code N :ns }.</li>
     * </ul>
     * <p>{@link Trails#TO_STRING_PATTERN} matches this format.</p>
     */
    @Override
    public String toString() {
      StringBuilder repr = new StringBuilder("(");
      formatHeader(repr, this);
      TrailSegment previousSegment = null;
      for (final TrailSegment segment : segments) {
        if (previousSegment != null) {
          repr.append(' ');
          // The gap between segments is written as a bare time between their milestone lists, so
          // the SPACE part of the format has no milestone name.
          long spaceNanos = TrailSegment.getSegmentSpaceNanos(previousSegment, segment);
          formatNanos(repr, spaceNanos);
        }
        segment.formatMilestones(repr);
        previousSegment = segment;
      }
      repr.append(")");
      return repr.toString();
    }

  }
  
  /** 
   * Contains the collected {@link Milestone}s, their arrival times in {@link System#nanoTime()} and, if tracked, the
   * {@link VMMetrics#getCurrentThreadCPUnanos() CPU time} at each of them.
   */
  private static class TrailSegment implements Trail {
    private static final long serialVersionUID = 1998465574L;
    
    /**
     * CPU tracking is only possible when the VM reports a thread CPU time other than -1; the probe
     * runs once at class initialization.
     */
    private static final boolean SUPPORTS_CPU_NANOS = VMMetrics.getCurrentThreadCPUnanos() != Trails.NO_CPU_TRACK;
    /**
     * The tunable defaults to true, so nested trails that only hold their start and finish
     * milestones are dropped during integration.
     */
    private static final boolean INTEGRATE_SKIP_EMPTY = Tunables.getBoolean(TrailSegment.class, "integrate_skip_empty", true);
    
    private final long startMillis;
    private final String environment;
    private final LinkedList<Milestone> milestones = Lists.newLinkedList();
    private final LinkedList<Long> arrivalNanos = Lists.newLinkedList();
    
    /** CPU times per milestone, or {@code null} if CPU time is not tracked in this segment. */
    private final @CheckForNull LinkedList<Long> cpuNanos;
    
    public TrailSegment(Milestone first, boolean trackCPU) {
      // Without VM support, CPU time is not tracked even if trackCPU is set.
      cpuNanos = (SUPPORTS_CPU_NANOS  && trackCPU) ? Lists.<Long>newLinkedList() : null;
      // The first milestone is stepped to before startMillis is taken, so its arrival slightly
      // precedes the recorded wall-clock start.
      stepTo(first);
      startMillis = System.currentTimeMillis();
      environment = VMMetrics.getVMIdentifier();
    }
    
    /**
     * Constructor for creation from a nested list.
     * @param hits A {@link Triple} of 
     * <ol>
     * <li>environment</li>
     * <li>start</li>
     * <li>triples</li>
     * </ol>
     */
    @SuppressWarnings("null")
    private TrailSegment(Triple<String, Long, List<Triple<Milestone, Long, Long>>> hits) {
      // perform a null check in order to please IDEs and Static analysis
      String env = hits.getFirst();
      Long start = hits.getSecond();
      List<Triple<Milestone, Long, Long>> triples = hits.getThird();
      Validate.notNull(env);
      Validate.notNull(start);
      Validate.notNull(triples);
      this.environment = env;
      this.startMillis = start;
      // CPU tracking is decided from the first hit only: an empty list, or a first CPU time of -1,
      // means that no CPU times are kept for any hit.
      boolean hasCPUtime = !triples.isEmpty() && triples.get(0).getThird().longValue() != NO_CPU_TRACK;
      this.cpuNanos = hasCPUtime ? Lists.<Long>newLinkedList() : null;
      for (Triple<Milestone, Long, Long> hit : triples) {
        milestones.add(hit.getFirst());
        arrivalNanos.add(hit.getSecond());
        if (hasCPUtime)
          cpuNanos.add(hit.getThird());
      }
    }

    /**
     * Creates a segment from its nested list form.
     */
    public static TrailSegment from(Triple<String, Long, List<Triple<Milestone, Long, Long>>> hits) {
      return new TrailSegment(hits);
    }

    /** 
     * Marks that two segments were recorded in different environments, so that no spanning duration is known.
     */
    private static final long UNKNOWN_DIFFERENT_HOST = -1L;

    /**
     * Result is clamped at 0. Within one environment it is the nanoTime() gap from the earlier
     * segment's last arrival to the later segment's first arrival. Otherwise it is estimated from
     * the wall clock. For example, startMillis 1000 and 1005 with a first-segment duration of
     * 2,000,000 ns give 5,000,000 - 2,000,000 = 3,000,000 ns.
     */
    final @Nonnegative static long getSegmentSpaceNanos(TrailSegment earlier, TrailSegment later) {
      boolean sameEnv = earlier.isInSameEnvironmentAndNotLaterThan(later);
      
      if (sameEnv) {
        // identical to the nanos elapsed ...
        return Math.max(0, later.arrivalNanos.getFirst() - earlier.arrivalNanos.getLast());
      }
      else { // estimate the nanoseconds elapsed between the first start and the second on the wall clock as basis ...
        // The wall-clock start times are converted to nanoseconds, and the (precise) duration of the first segment
        // is subtracted from their difference, as nanoTime() values of different environments are not comparable.
        BigInteger firstStart = BigInteger.valueOf(TimeUnit.NANOSECONDS.convert(earlier.startMillis, TimeUnit.MILLISECONDS));
        BigInteger firstDurationNanos = BigInteger.valueOf(earlier.getDuration());
        BigInteger secondStart = BigInteger.valueOf(TimeUnit.NANOSECONDS.convert(later.startMillis, TimeUnit.MILLISECONDS));
        return Math.max(0, secondStart.subtract(firstStart).subtract(firstDurationNanos).longValue());
      }
    }
    
    /**
     * Return the duration the given segments are spanned by the earliest and the latest of them, in case they were recorded
     * in the same virtual machine environment; -1 otherwise.
     */
    final static long sameEnvironmentSpanningDuration(TrailSegment earlier, TrailSegment later) {
      // Unlike isInSameEnvironmentAndNotLaterThan(), start order is not checked here; the result
      // is only clamped at 0.
      boolean sameEnv = earlier.environment.equals(later.environment);
      if (sameEnv) {
        // identical to the total nanos elapsed
        return Math.max(0, later.arrivalNanos.getLast() - earlier.arrivalNanos.getFirst());
      }
      else {
        return UNKNOWN_DIFFERENT_HOST;
      }
    }

    boolean isTrackingCPU() {
      return cpuNanos != null;
    }
    
    /**
     * Both conditions are required for merging and for comparing nanoTime() values between
     * segments: same VM identifier and a start that is not later than the other's.
     */
    boolean isInSameEnvironmentAndNotLaterThan(final TrailSegment other) {
      boolean sameEnvironment = environment.equals(other.environment);
      boolean notLater = startMillis <= other.startMillis;
      return sameEnvironment && notLater;
    }
    
    void integrate(final TrailSegment other) {
      // A segment with exactly a start and a finish milestone records no work in between, so it is
      // skipped when the tunable is set.
      if (INTEGRATE_SKIP_EMPTY && other.milestones.size() == 2
          && Milestone.isStart(other.milestones.getFirst()) && Milestone.isFinish(other.milestones.getLast()))
        return;
      
      milestones.addAll(other.milestones);
      arrivalNanos.addAll(other.arrivalNanos);
      if (cpuNanos != null && other.cpuNanos != null)
        cpuNanos.addAll(other.cpuNanos);
      else if (cpuNanos != null)
        for (int i = 0; i < other.milestones.size(); i++)
          cpuNanos.addLast(cpuNanos.getLast());
    }
    
    void stepTo(Milestone next) {
      Long arrival = Long.valueOf(System.nanoTime());
      // The -1 marker is passed but not stored when CPU time is not tracked; add() only keeps it
      // when cpuNanos exists.
      Long cpu = (cpuNanos == null) ? NO_CPU_TRACK : VMMetrics.getCurrentThreadCPUnanos();
      add(next, arrival, cpu);
    }

    private void add(final Milestone milestone, Long arrival, Long cpu) {
      milestones.addLast(milestone);
      arrivalNanos.addLast(arrival);
      if (cpuNanos != null)
        cpuNanos.addLast(cpu);
    }

    @Override
    public int getLength() {
      return milestones.size();
    }
    
    @Override
    public long getDuration() {
      if (arrivalNanos.isEmpty())
        return 0;
      // Signed difference, since nanoTime() differences are signed.
      return arrivalNanos.getLast() - arrivalNanos.getFirst();
    }

    @Override
    public long getCPUDuration() {
      if (cpuNanos == null)
        return NO_CPU_TRACK;
      else if (cpuNanos.isEmpty())
        return 0;
      else
        return cpuNanos.getLast() - cpuNanos.getFirst();
    }

    @Override
    public void visitMilestones(final MilestoneVisitor visitor) {
      visitor.startSegment(environment, startMillis);
      Iterator<Milestone> ms = milestones.iterator();
      Iterator<Long> arrivals = arrivalNanos.iterator();
      // The three lists are kept the same length by add() and integrate(); the asserts check this
      // while walking them in parallel.
      if (cpuNanos == null) {
        while (ms.hasNext()) {
          assert arrivals.hasNext();
          visitor.visit(ms.next(), arrivals.next(), NO_CPU_TRACK);
        }
      }
      else {
        Iterator<Long> cpus = cpuNanos.iterator();
        while (ms.hasNext()) {
          assert arrivals.hasNext();
          assert cpus.hasNext();
          visitor.visit(ms.next(), arrivals.next(), cpus.next());
        }
      }
    }
    
    /** Formats the header and the milestones of this segment. */
    @Override
    public String toString() {
      StringBuilder repr = new StringBuilder("(");
      formatHeader(repr, this);
      formatMilestones(repr);
      repr.append(")");
      return repr.toString();
    }
    
    /**
     * Requires at least one milestone. Each later milestone is preceded by its wall delta from the
     * previous hit and, if tracked, its CPU delta.
     */
    private void formatMilestones(StringBuilder out) {
      out.append("(:");
      final Iterator<Milestone> ms = milestones.iterator();
      assert ms.hasNext();
      final Iterator<Long> arrivals = arrivalNanos.iterator();
      assert arrivals.hasNext();
      if (cpuNanos == null) {
        Milestone m = ms.next();
        long w1 = arrivals.next();
        out.append(m.toString());
        while (ms.hasNext()) {
          assert arrivals.hasNext();
          long w2 = arrivals.next();
          long deltaT = w2 - w1;
          w1 = w2;
          out.append(' ');
          formatNanos(out, deltaT);
          out.append(':');
          m = ms.next();
          out.append(m);
        }
      }
      else {
        final Iterator<Long> cpus = cpuNanos.iterator();
        assert cpus.hasNext();
        Milestone m = ms.next();
        long w1 = arrivals.next();
        long c1 = cpus.next();
        out.append(m.toString());
        while (ms.hasNext()) {
          out.append(' ');
          assert arrivals.hasNext();
          long w2 = arrivals.next();
          long deltaW = w2 - w1;
          w1 = w2;
          formatNanos(out, deltaW);
          assert cpus.hasNext();
          long c2 = cpus.next();
          long deltaC = c2 - c1;
          c1 = c2;
          formatNanos(out, deltaC);
          out.append(':');
          m = ms.next();
          out.append(m);
        }
      }
      out.append(")");
    }
  }
  
  private static class FirstLastVisitor implements Trail.MilestoneVisitor {
    private final Milestone last;
    private final Milestone first;
    private Long firstArrival = null;
    private Long lastArrival = null;
    
    /**
     * Parameter order is (last, first), and the caller passes them in that order.
     */
    private FirstLastVisitor(Milestone last, Milestone first) {
      this.last = last;
      this.first = first;
    }
    
    @Override public void startSegment(String environmentDescription, long startMillis) { }
    
    /**
     * Hits of last before the first occurrence of first are ignored. If first and last are the
     * same milestone, its first hit sets both and later hits move only lastArrival.
     */
    @Override public void visit(Milestone m, Long arrival, Long cpuTime) {
      // mind that first is set the first time we meet it ...
      if (firstArrival == null && first.equals(m))
        firstArrival = arrival;
      
      // ... while last is always overwritten, so it's finally the last one
      if (firstArrival != null && last.equals(m))
        lastArrival = arrival;
    }
    
    private @CheckForNull Long getDifferenceBetweenLastAndFirstArrival() {
      if (firstArrival == null || lastArrival == null)
        return null;
      else
        return lastArrival - firstArrival;
    }
  }

  /**
   * Attaches the header to the {@link StringBuilder}, i.e. the {@code (:TOTAL ...)} element, which is to wrap the
   * whole trail.
   * @param out The output, modified by this method.
   * @param trail The trail to be formatted.
   */
  private static void formatHeader(StringBuilder out, Trail trail) {
    out.append("(:TOTAL ");
    formatNanos(out, trail.getDuration());
    long cpuDuration = trail.getCPUDuration();
    // The CPU total is omitted when not tracked, which is what makes the second time optional in
    // HEADER_REGEX.
    if (cpuDuration != NO_CPU_TRACK)
      formatNanos(out, cpuDuration);
    out.append(")");
  }
  
  /**
   * Prettier version of {@link StringBuilder#append(long) append(nanoDuration)} into [millis]ms/nanos.
   */
  private static void formatNanos(StringBuilder out, long nanoDuration) {
    // Milliseconds are truncated: 2,500,000 gives "2 :ms " and 999,999 gives "999999 :ns ".
    // Negative durations are always written as nanoseconds.
    if (nanoDuration >= NANOS_PER_MILLI) {
      out.append(nanoDuration / NANOS_PER_MILLI);
      out.append(" :ms ");
    }
    else {
      out.append(nanoDuration);
      out.append(" :ns ");
    }
  }
}
