/*
 * Writes a whole string to a file in one call, encoding it with the encoder from
 * EncodingUtil.createStrictEncoder for the given charset; writeUTF8 is the UTF-8 shortcut that
 * takes a path name.
 */
package ch.ipi.esv.util.io.file;

import ch.ipi.esv.util.io.EncodingUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class FileWriter {
    private FileWriter() {
    }

    public static void writeUTF8(String filename, String content) throws IOException {
        // A relative name resolves against the working directory.
        write(new File(filename), content, EncodingUtil.UTF8);
    }

    public static void write(File file, String content, Charset charset) throws IOException {
        CharsetEncoder encoder = EncodingUtil.createStrictEncoder(charset);
        try (Writer writer = EncodingUtil.getWriter(encoder, file, false)) {
            writer.write(content);
            writer.flush();
        }
    }
}
