package ch.ipi.esv.util.io;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * Generators for filenames.
 */
public class FilenameGenerators {

    private FilenameGenerators() {
        // not instantiable
    }

    /**
     * Stateless, so one instance is shared by every iterator.
     */
    private static final Function<File, File> DELETE_ON_EXIT = new Function<File, File>() {
        @Override
        public File apply(final File f) {
            assert f != null;
            // Deletion happens only on normal JVM termination. Each call stays registered until
            // exit.
            f.deleteOnExit();
            return f;
        }
    };

    /**
     * Transforms an iterator of files into another iterator of files, where every returned file will be scheduled for
     * deletion at JVM shutdown (via {@link File#deleteOnExit()}).
     * @param files an iterator of files (non-null)
     * @return an iterator of files which are marked for deletion at JVM shutdown
     * @see File#deleteOnExit()
     */
    @Nonnull
    public static Iterator<File> deleteEachOnExit(final Iterator<File> files) {
        // The transform is lazy: a file is registered only when next() hands it out.
        return Iterators.transform(files, DELETE_ON_EXIT);
    }

    /**
     * Returns an {@code infinite sequence} of distinct, unique temporary files which are generated using the provided
     * parameters. Every file name is built from the prefix, a millisecond timestamp and the suffix. The base directory
     * can be {@code null} and will then fallback to the systems temporary directory.
     * @param baseDirectory the base directory (nullable, then it will fallback to the systems temp dir)
     * @param prefix a prefix for the file name (non-null)
     * @param suffix a suffix for the file name (non-null)
     * @return an infinite sequence of temporary files
     */
    @Nonnull
    public static Iterator<File> timestampedFilesGenerator(@Nullable final File baseDirectory, final String prefix,
            final String suffix) {
        final File base = (null == baseDirectory) ? FileUtils.getTempDirectory() : baseDirectory;
        return new Iterator<File>() {

            @Override
            public boolean hasNext() {
                // Never exhausted. Callers must bound how many files they take.
                return true;
            }

            @Override
            @SuppressFBWarnings(value = "IT_NO_SUCH_ELEMENT", justification = "infinite sequence")
            public synchronized File next() {
                return touchTimestamped(base, prefix, suffix);
            }

            @Override
            public void remove() {
                // Generated files cannot be removed through the iterator.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Finds a not yet existing file in {@code base} named by prefix, timestamp and suffix, touches it and returns it,
     * ready to be used.
     * @param base the base directory (non-null)
     * @param prefix a prefix for the file name (non-null)
     * @param suffix a suffix for the file name (non-null)
     * @return a unique filename of a file which has not existed before
     */
    @Nonnull
    public static File touchTimestamped(final File base, final String prefix, final String suffix) {
        File next;
        // The number starts at the current time and goes up by one while a file exists. For
        // example, prefix "run", suffix ".log" and millis 1000 give "run_1000.log", then
        // "run_1001.log" if that name is taken.
        long millis = System.currentTimeMillis();
        do {
            final String name = String.format("%s_%d%s", prefix, millis++, suffix);
            next = new File(base, name);
        } while (next.exists());

        try {
            // Creating the empty file here makes the next exists() check skip this name.
            FileUtils.touch(next);
            return next;
        } catch (final IOException e) {
            // Wrapped unchecked, because Iterator.next() cannot throw IOException.
            throw new RuntimeException("could not touch timestamped file", e);
        }
    }

}
