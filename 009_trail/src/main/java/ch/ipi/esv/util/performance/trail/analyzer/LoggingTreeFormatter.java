/*
 * Writes the text tree to an SLF4J logger at debug level, with a marker if one is given. Each line
 * is indented one space per nesting level, and an extra blank line follows each FINISH line. When
 * debug is off for the logger, the analysis is skipped, so no text is built. logTrail uses a
 * shared instance bound to this class's own logger.
 */
package ch.ipi.esv.util.performance.trail.analyzer;

import ch.ipi.esv.util.performance.trail.Trail;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Logs the trail as a tree, indenting nested milestones by their level.
 * 
 * Note that this will only log events on DEBUG loglevel
 */
public class LoggingTreeFormatter extends AbstractTreeFormatter {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingTreeFormatter.class);
    /**
     * Declared after LOG so that LOG is already set when the constructor of this instance reads it
     * during static initialization.
     */
    private final static LoggingTreeFormatter INSTANCE = new LoggingTreeFormatter();

    @Nonnull
    private final Logger logger;
    @CheckForNull
    private final Marker marker;

    public LoggingTreeFormatter() {
        this(LOG);
    }

    public LoggingTreeFormatter(Logger log) {
        this(log, null);
    }

    public LoggingTreeFormatter(Logger log, @Nullable Marker marker) {
        Validate.notNull(log);
        this.logger = log;
        this.marker = marker;
    }

    @Override
    protected boolean skipAnalysis(Trail t) {
        // Don't log if not enabled
        return !logger.isDebugEnabled();
    }

    @Override
    protected void emitLevel(StringBuilder out, int level) {
        indent(out, level);
    }

    @Override
    protected void emitMilestone(StringBuilder out, String currentMilestone) {
        super.emitMilestone(out, currentMilestone);
        out.append(' ');
    }

    @Override
    protected void emitOnFinish(StringBuilder out) {
        // The base class has already ended the FINISH line, so this adds a blank line that
        // separates finished sub-trails.
        newline(out);
    }

    @Override
    protected void processOutput(String output) {
        if (marker != null) {
            logger.debug(marker, output);
        } else {
            logger.debug(output);
        }
    }

    private static void indent(StringBuilder out, int level) {
        // A zero or negative level gives no indentation.
        for (int i = 0; i < level; i++) {
            out.append(' ');
        }
    }

    public static void logTrail(Trail t) {
        INSTANCE.analyzeTrail(t);
    }

}
