package ch.ipi.esv.util.io.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * This class provides some static useful methods to work with files
 * and directories.
 */
public class DirectoryUtil {

    /**
     * Private Constructor
     */
    private DirectoryUtil() {
        // no instance
    }

    /**
     * Deletes a directory, including all contained files and directories.
     * The directory itself gets created. Therefore, you get a new empty
     * directory after this method has been called.
     * This operation can't be undone.
     * @param  directory the file representing the directory to be recreated
     * @return the new directory
     * @throws RuntimeException the directory could not be recreated
     * @throws NullPointerException the given parameter is <code>null</code>.
     */
    public static File recreate(final File directory) {
        // A null argument throws NullPointerException.
        Validate.notNull(directory, "The directory must not be null");

        try {
            if (directory.exists()) {
                // Deletes recursively and reports failure by returning false instead of throwing.
                // A regular file at this path is deleted too and replaced by a directory.
                boolean deleted = FileUtils.deleteQuietly(directory);
                if (!deleted) {
                    throw new IllegalStateException("Directory " + directory + " could not be deleted");
                }
            }
            // Missing parent directories are created as well. Failure throws IOException, which is
            // rethrown unchecked.
            FileUtils.forceMkdir(directory);
            return directory;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes a directory, including all contained files and directories.
     * The directory itself gets created. Therefore, you get a new empty
     * directory after this method has been called.
     * This operation can't be undone.
     * @param  directory the name of the directory to be recreated
     * @return the new directory
     * @throws RuntimeException the directory could not be recreated
     * @throws NullPointerException the given parameter is <code>null</code>.
     * @throws IllegalArgumentException the given parameter is blank.
     */
    public static File recreate(final String directory) {
        // Null throws NullPointerException; empty or whitespace-only input throws
        // IllegalArgumentException.
        Validate.notBlank(directory, "The directory must not be null and contain non-whitespace characters");
        return recreate(new File(directory));
    }
}
