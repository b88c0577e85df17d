package ch.ipi.esv.util.io.file;

import ch.ipi.esv.util.io.mime.MimeType;

import java.io.File;

/**
 * Entry points for jar files. They delegate to ZipUnpacker and differ only in the expected mime
 * type.
 */
public class JarUnpacker {

    private JarUnpacker() {
    }



    /**
     * Unpacks the given jar file to a folder. The target folder will be a sub-folder of the jar's parent folder.
     * If the folder doesn't exist it'll be created.
     * Existing files will be overwritten.
     *
     * @param jarFile the jar file to unpack
     * @return the folder where the contents of the jar were written into
     * @throws IllegalArgumentException if the jar file doesn't exist or if it is not a readable file
     */
    public static File unpack(File jarFile) {
        ZipUnpacker.checkFile(jarFile, false, MimeType.JAR);
        // The default target is the jar's path with the extension removed, for example lib/app.jar
        // becomes the folder lib/app. It is created if missing.
        return ZipUnpacker.unpackFile(jarFile, ZipUnpacker.getDefaultTargetDirectory(jarFile));
    }

    /**
     * Unpacks the given jar file. The files are written to the target folder {@code targetDirectory}.
     * Existing files will be overwritten.
     *
     * @param jarFile          the jar file to unpack
     * @param targetDirectory the folder where the contents of the jar shall be written into
     * @throws IllegalArgumentException if the jar file doesn't exist or if it is not a readable file
     * @throws IllegalArgumentException if the target folder doesn't exist or if it is not a writeable directory
     */
    public static void unpack(File jarFile, File targetDirectory) {
        ZipUnpacker.checkFile(jarFile, false, MimeType.JAR);
        // No mime type applies to a directory, so null is passed. The target must already exist
        // and be writeable.
        ZipUnpacker.checkFile(targetDirectory, true, null);
        ZipUnpacker.unpackFile(jarFile, targetDirectory);
    }
}
