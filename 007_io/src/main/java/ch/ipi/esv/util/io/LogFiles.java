/*
 * Resolves a single log directory once, when the class is initialized, and returns that same path
 * on every call. The path comes from the tunable "log_dir", then from the server log dir system
 * property, and last from a "log" subdirectory of the directory TempFiles resolves. Reading that
 * default loads TempFiles first. A missing directory is created together with its parents. Any
 * failure, including an existing but unwritable path, falls back to the plain TempFiles directory.
 */
package ch.ipi.esv.util.io;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds the common logging location of the application.
 */
public class LogFiles {

    private static final String JBOSS_LOG_PROPERTY_KEY = "jboss.server.log.dir";

    private static final Logger LOG = LoggerFactory.getLogger(LogFiles.class);

    private static final Path LOGDIR;
    static {
        final String p = Tunables.getString(LogFiles.class, "log_dir",
                System.getProperty(JBOSS_LOG_PROPERTY_KEY, TempFiles.getTempDirectory().toString() + "/log"));
        Path logdir = null;
        try {
            logdir = Paths.get(p);
            // An existing but unwritable path is rejected and sent to the catch. Only a path that
            // does not exist yet gets created.
            if (!Files.isWritable(logdir)) { // not writable logdir, try to create it
                if (Files.exists(logdir)) {
                    throw new IOException("logdir " + logdir  + " exists, but is not writable");
                }
                LOG.debug("logdir {} does not exist, trying to create it", logdir);
                logdir = Files.createDirectories(logdir);
            }
            LOG.debug("using logdir {}", logdir);
        } catch (final Exception e) {
            LOG.debug("failed to use the given logdir, fallback to tempdir", e);
            logdir = TempFiles.getTempDirectory();
        }
        LOGDIR = Objects.requireNonNull(logdir);
    }

    private LogFiles() {
        // no use for instantiation
    }

    @Nonnull
    public static Path getLogDirectory() {
        return LOGDIR;
    }

}
