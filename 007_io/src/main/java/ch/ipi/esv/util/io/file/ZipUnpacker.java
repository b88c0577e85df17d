package ch.ipi.esv.util.io.file;

import ch.ipi.esv.util.io.mime.MimeType;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;
import javax.annotation.WillClose;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Unpacks zip or jar archives to disk, or extracts their file entries into memory.
 */
public class ZipUnpacker {

    private ZipUnpacker() {
    }



    /**
     * Unpacks the given Zip file to a folder with same path and the extension {@code .zip} removed.
     * If the folder doesn't exist it'll be created.
     * Existing files will be overwritten.
     *
     * @param zipFile the zip file to unpack
     * @return the folder where the contents of the zip were written into
     * @throws IllegalArgumentException if the file is not a zip file, if it doesn't exist or if it is not a readable file
     */
    public static File unpack(File zipFile) {
        checkFile(zipFile, false, MimeType.ZIP);
        // For example data/archive.zip is unpacked into the folder data/archive, which is created
        // if missing.
        return unpackFile(zipFile, getDefaultTargetDirectory(zipFile));
    }

    /**
     * Unpacks the given Zip file. The files are written to the target folder {@code targetDirectory}.
     * Existing files will be overwritten.
     *
     * @param zipFile          the zip file to unpack
     * @param targetDirectory the folder where the contents of the zip shall be written into
     * @throws IllegalArgumentException if the file is not a zip file, if it doesn't exist or if it is not a readable file
     * @throws IllegalArgumentException if {@code targetDirectory} doesn't exist or if it is not a writeable directory
     */
    public static void unpack(File zipFile, File targetDirectory) {
        checkFile(zipFile, false, MimeType.ZIP);
        checkFile(targetDirectory, true, null);
        unpackFile(zipFile, targetDirectory);
    }



    /**
     * Extracts the files in the given zip input stream.
     * The (original) files are ignored, the output is a list of the extracted files
     * ({@link LoadedByteArrayFile}s according to what's defined in the zip file,
     * the folder structure relative to the zip file's root is retained.
     * The List is empty if the given zip stream didn't contain any files.
     *
     * @param zipInputStream the zip input stream to extract files from
     * @return the filenames and data of the files that were included in the given zip input stream
     */
    public static List<LoadedByteArrayFile> extractFiles(@WillClose ZipInputStream zipInputStream) {
        // try-with-resources closes the caller's stream, also when reading fails.
        try (ZipInputStream zis = zipInputStream) {

            List<LoadedByteArrayFile> files = new ArrayList<>();

            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // Directory entries produce no result; the folder structure survives only through
                // the entry names of the files.
                if (zipEntry.isDirectory()) {
                    zipEntry = zis.getNextEntry();
                    continue;
                }

                // ZipInputStream reports end of stream at the end of the current entry, so the
                // copy takes exactly this entry's bytes.
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // read the file from the zip into an own byte array
                    IOUtils.copy(zis, baos);

                    // toURI resolves the entry name against the working directory, so the stored
                    // path is absolute. The file name is still the entry's last name segment.
                    File file = new File(zipEntry.getName());
                    try (ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray())) {
                        // true reads the bytes at once, so closing the array stream afterwards
                        // loses nothing.
                        files.add(new LoadedByteArrayFile(file.toURI(), is, true));
                    }
                }

                zipEntry = zis.getNextEntry();
            }

            return files;

        } catch (IOException ex) {
            // IOExceptions are rethrown unchecked.
            throw Throwables.propagate(ex);
        }
    }




    /**
     * Checks null and existence first. Then it checks either for a writeable directory, or for the
     * expected mime type, a regular file and readability. Callers pass a mime type whenever
     * isDirectory is false.
     */
    static void checkFile(File file, boolean isDirectory, @Nullable MimeType mimeType) {

        if (file == null) {
            throw new IllegalArgumentException("No file given");
        }
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " doesn't exist");
        }

        if (isDirectory) {

            if (!file.isDirectory()) {
                throw new IllegalArgumentException(file + " is not a directory");
            } else if (!file.canWrite()) {
                throw new IllegalArgumentException(file + " is not writeable");
            }

        } else {

            assert mimeType != null;

            // the given file must have the expected mime type
            MimeType fileMimeType = MimeType.toEnum(file);
            if (fileMimeType != mimeType) {
                throw new IllegalArgumentException(file + " is not a valid file, must have extension " + mimeType.getFileExtensionWithDot());
            } else if (!file.isFile()) {
                throw new IllegalArgumentException(file + " is not a file");
            } else if (!file.canRead()) {
                throw new IllegalArgumentException(file + " is not readable");
            }
        }
    }

    /**
     * Creates the default folder where the zip file content shall be written to if it doesn't exist.
     *
     * @param zipFile zip file to unpack
     * @return the created target folder
     * @throws IllegalStateException if the target folder creation failed
     */
    static File getDefaultTargetDirectory(File zipFile) {
        String path = zipFile.getPath();
        // remove the .zip file extension
        path = StringUtils.substringBeforeLast(path, MimeType.ZIP.getFileExtensionWithDot());
        // remove the .jar file extension
        path = StringUtils.substringBeforeLast(path, MimeType.JAR.getFileExtensionWithDot());

        File targetDirectory = new File(path);
        // An existing path is reused as is. If mkdirs fails, an IllegalStateException is thrown.
        if (!targetDirectory.exists()) {
            boolean created = targetDirectory.mkdirs();
            if (!created) {
                throw new IllegalStateException("Couldn't create default target directory " + targetDirectory);
            }
        }
        return targetDirectory;
    }

    /**
     * Unpacks the given zip file.
     * The zip file must exist in a valid zip file and the given folder must exist.
     * Existing files will be overwritten.
     *
     * @param zipFile          the valid zip file
     * @param targetDirectory the existing folder
     * @return the given folder
     */
    static File unpackFile(File zipFile, File targetDirectory) {

        // Entries are processed in archive order. A file may come before its directory entry, so
        // parent folders are created on demand.
        try (ZipFile zipfile = new ZipFile(zipFile)) {

            Enumeration<? extends ZipEntry> e = zipfile.entries();

            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    File newDirectory = resolveEntry(targetDirectory, entry);
                    FileUtils.forceMkdir(newDirectory);
                } else {
                    try (InputStream in = zipfile.getInputStream(entry)) {
                        File newFile = resolveEntry(targetDirectory, entry);
                        File newDirectory = newFile.getParentFile();
                        if (!newDirectory.exists()) {
                            FileUtils.forceMkdir(newDirectory);
                        }
                        // FileOutputStream truncates an existing file, so earlier content is
                        // overwritten.
                        try (OutputStream out = new FileOutputStream(newFile)) {
                            IOUtils.copy(in, out);
                        }
                    }
                }
            }

        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }

        // Returns the same directory that was passed in.
        return targetDirectory;
    }

    // rejects entries whose name would place them outside of the target folder
    private static File resolveEntry(File targetDirectory, ZipEntry entry) throws IOException {
        // Canonical paths resolve .. and links. A separator is appended to both sides so that /out
        // does not accept /out2/x. An entry naming the target itself, such as ./, passes.
        File newFile = new File(targetDirectory, entry.getName());
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;
        if (!(newFile.getCanonicalPath() + File.separator).startsWith(targetPath)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }
        return newFile;
    }
}
