/*
 * Resolves a temp directory once, when the class is initialized, and uses it as the base for temp
 * files and directories it creates. The candidate comes from the tunable "tmp_dir", then the
 * server temp dir property, then java.io.tmpdir, then ".". A missing directory is created. An
 * unwritable existing path or any other failure leaves TMPDIR null. While TMPDIR is null, every
 * method falls back to the JDK's default temporary location.
 */
package ch.ipi.esv.util.io;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempFiles {

    private static final String JAVA_TMP_PROPERTY_KEY = "java.io.tmpdir";

    private static final String JBOSS_TMP_PROPERTY_KEY = "jboss.server.temp.dir";

    private static final Logger LOG = LoggerFactory.getLogger(TempFiles.class);

    private static final Path TMPDIR;
    static {
        final String p = Tunables.getString(TempFiles.class, "tmp_dir",
                System.getProperty(JBOSS_TMP_PROPERTY_KEY, System.getProperty(JAVA_TMP_PROPERTY_KEY, ".")));
        Path tmpdir = null;
        try {
            tmpdir = Paths.get(p);
            if (!Files.isWritable(tmpdir)) { // not writable tmpdir, try to create it
                if (Files.exists(tmpdir)) {
                    throw new IOException("tmpdir " + tmpdir + " exists, but is not writable");
                }
                LOG.debug("tmpdir {} does not exist, trying to create it", tmpdir);
                tmpdir = Files.createDirectories(tmpdir);
            }
            LOG.debug("using tmpdir {}", tmpdir);
        } catch (final Exception e) {
            LOG.debug("failed to use the given tmpdir, fallback to system default", e);
            // Null, rather than a fallback path, marks the failed case, so the methods below
            // choose the JDK overloads that use the default location.
            tmpdir = null;
        }
        TMPDIR = tmpdir;
    }

    private TempFiles() {
        // no use for instantiation
    }

    @Nonnull
    public static Path getTempDirectory() {
        // Without a resolved directory, this reads java.io.tmpdir on each call instead of caching
        // it.
        return (null == TMPDIR) ? Paths.get(System.getProperty(JAVA_TMP_PROPERTY_KEY)) : TMPDIR;
    }

    @Nonnull
    public static Path createTempDirectory(@Nullable final String prefix, final FileAttribute<?>... attrs)
            throws IOException {
        return (null == TMPDIR) ? Files.createTempDirectory(prefix, attrs)
                : Files.createTempDirectory(TMPDIR, prefix, attrs);
    }

    @Nonnull
    public static Path createTempFile(@Nullable final String prefix, @Nullable final String suffix,
            final FileAttribute<?>... attrs)
            throws IOException {
        return (null == TMPDIR) ? Files.createTempFile(prefix, suffix, attrs)
                : Files.createTempFile(TMPDIR, prefix, suffix, attrs);
    }

}
