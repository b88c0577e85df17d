/*
 * Turns a trail's milestone log into an indented text tree and passes the finished text to
 * processOutput, which subclasses implement. analyzeTrail walks the milestones in order and keeps
 * two values across steps: the nesting level, which formatStep returns, and the previous arrival
 * time. formatStep lowers the level before a FINISH milestone and raises it after a START
 * milestone, so a START line and its FINISH line share a level. Each line holds the level, the
 * milestone name, and then either the time since the previous milestone or, on the first line, the
 * trail total. Subclasses render the level and may override the other emit hooks to add separators
 * or line breaks.
 */
package ch.ipi.esv.util.performance.trail.analyzer;

import ch.ipi.esv.util.performance.trail.Milestone;
import ch.ipi.esv.util.performance.trail.Trail;
import ch.ipi.esv.util.performance.trail.Trails;
import ch.ipi.esv.util.type.tuple.Tuple3;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.SystemUtils;

/**
 * Template class for analyzers that want to make a formatted tree out of the trail.
 */
public abstract class AbstractTreeFormatter implements Trail.Analyzer {

    private static final String NEWLINE = SystemUtils.LINE_SEPARATOR;
    /**
     * Arrival times are in nanoseconds; for example 1,500,000 ns divided by this gives 1.5,
     * printed as "1.50".
     */
    private static final double NANOS_PER_MILLI = 1000000.0;

    /**
     * Determines if an analysis should be done for the trail.
     *
     * Valid reasons are for example it should be logged but current
     * log level does not log this particular message.
     *
     * @param t
     * @return whether or not to skip the analysis
     */
    protected boolean skipAnalysis(Trail t) {
        // The default never skips; subclasses override this to avoid building text nobody will
        // use.
        return false;
    }

    @Override
    public void analyzeTrail(Trail trail) {
        if (skipAnalysis(trail)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        newline(sb);
        int level = 0;
        long previousArrival = 0;
        List<? extends Tuple3<Milestone, Long, Long>> milestones = Trails.getMilestoneLog(trail);
        for (int i = 0; i < milestones.size(); i++) {
            Tuple3<Milestone, Long, Long> current = milestones.get(i);
            Tuple3<Milestone, Long, Long> previous = null;
            if (i > 0) {
                previous = milestones.get(i - 1);
            }
            if (previousArrival == 0) {
                previousArrival = current.getSecond();
            }
            // The level is returned rather than stored so that each call continues from the level
            // left by the previous milestone.
            level = formatStep(trail, sb, level, previousArrival, milestones, i, current, previous);
            previousArrival = current.getSecond();
        }
        processOutput(sb.toString());
    }

    @Override
    public void shutdown() {
    }

    private int formatStep(Trail trail, StringBuilder out, int oldLevel, long previousArrival,
            List<? extends Tuple3<Milestone, Long, Long>> milestones, int i,
            Tuple3<Milestone, Long, Long> current, @Nullable Tuple3<Milestone, Long, Long> previous) {
        Milestone currentMilestone = current.getFirst();
        String currentMilestoneName = currentMilestone.getName();
        boolean isStart = Milestone.isStart(currentMilestone);
        boolean isFinish = Milestone.isFinish(currentMilestone);
        int level = oldLevel;
        // Decrementing before emitting puts a FINISH line at its START's level: START printed at 0
        // raises the level to 1, inner milestones print at 1, and FINISH drops back to 0. Nothing
        // clamps the level, so a FINISH with no earlier START yields a negative level.
        if (isFinish) {
            level--;
        }
        // Write out the nesting level
        emitLevel(out, level);

        emitMilestone(out, currentMilestoneName);

        if (previous != null) {
            String previousMilestone = previous.getFirst().getName();
            // This uses the tracked previousArrival rather than previous.getSecond(); the two
            // differ only after zero-seeding.
            long delta = current.getSecond() - previousArrival;
            emitStep(out, previousMilestone, currentMilestoneName, delta);
            // For START milestones report how long this subtrail was
            if (isStart) {
                // The sublist starts at the START itself, so the search for its FINISH covers the
                // rest of the log from this point.
                List<? extends Tuple3<Milestone, Long, Long>> subTrail = milestones.subList(i, milestones.size());
                emitSubTrailDuration(out, computeSubTrailDuration(subTrail, current));
            }
        } else {
            // Only the first milestone has no predecessor, so the trail total is printed once, on
            // the first line.
            emitTotal(out, trail);
        }
        newline(out);

        if (isStart) {
            level++;
        } else if (isFinish) {
            emitOnFinish(out);
        }

        return level;
    }

    protected abstract void emitLevel(StringBuilder out, int level);

    protected void emitMilestone(StringBuilder out, String currentMilestone) {
        out.append(currentMilestone);
    }

    protected void emitSubTrailDuration(StringBuilder out, long duration) {
        out.append(String.format(" [Sub Trail Duration: %s]", millis(duration)));
    }

    protected void emitStep(StringBuilder out, String previousMilestone, String currentMilestone, long delta) {
        out.append(String.format("[%s -> %s: %s] ", previousMilestone, currentMilestone, millis(delta)));
    }

    protected void emitTotal(StringBuilder out, Trail trail) {
        out.append(String.format("[Trail Total: %s]", millis(trail.getDuration())));
    }

    protected void emitOnFinish(StringBuilder out) {
    }

    // override to do something with the output
    protected abstract void processOutput(String output);

    /**
     * Computes the time from a START milestone to the matching FINISH.
     * @param milestones
     * @param startMilestone
     * @return the duration, or 0 if no matching FINISH follows
     */
    private long computeSubTrailDuration(List<? extends Tuple3<Milestone, Long, Long>> milestones,
            Tuple3<Milestone, Long, Long> startMilestone) {
        String finishName = getMatchingFinish(startMilestone.getFirst().getName());
        // The sum starts at minus the START time, so adding the FINISH time gives the difference;
        // START at 1000 and FINISH at 4000 gives 3000. With no match the value stays negative and
        // is returned as 0.
        long duration = -1 * startMilestone.getSecond();
        milestones: for (Tuple3<Milestone, Long, Long> milestone : milestones) {
            // The first milestone with the matching name wins, whatever its nesting.
            if (finishName.equals(milestone.getFirst().getName())) {
                duration += milestone.getSecond();
                break milestones;
            }
        }
        return duration > 0 ? duration : 0;
    }

    private static String getMatchingFinish(String startMilestone) {
        // "START_db" maps to "FINISH_db", since the substring keeps the underscore; with no
        // underscore, or one at index 0, the name is plain "FINISH".
        int levelSeperator = startMilestone.indexOf("_");
        if (levelSeperator > 0) {
            return "FINISH" + startMilestone.substring(levelSeperator, startMilestone.length());
        } else {
            return "FINISH";
        }
    }

    protected static void newline(StringBuilder out) {
        out.append(NEWLINE);
    }

    protected static String millisWithoutUnit(long ns) {
        return String.format("%.2f", ns / NANOS_PER_MILLI);
    }

    private static String millis(long ns) {
        return String.format("%s ms", millisWithoutUnit(ns));
    }

}
