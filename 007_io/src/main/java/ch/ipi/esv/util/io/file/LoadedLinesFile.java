package ch.ipi.esv.util.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;

import javax.annotation.Nullable;
import javax.annotation.WillClose;

import org.apache.commons.io.IOUtils;

/**
 * Loaded file whose content is the list of text lines.
 */
public class LoadedLinesFile extends LoadedFile<LinkedList<String>> {

    private static final long serialVersionUID = -401266485L;



    /**
     * Constructor.
     *
     * @param uri file uri
     */
    public LoadedLinesFile(URI uri) {
        super(uri);
    }

    /**
     * Constructor.
     *
     * @param uri         file uri
     * @param inputStream input stream to the file content
     */
    public LoadedLinesFile(URI uri, @Nullable InputStream inputStream) {
        super(uri, inputStream);
    }

    /**
     * Constructor.
     *
     * @param uri         file uri
     * @param inputStream input stream to the file content
     * @param readContent true to immediately read the data into the lines
     */
    public LoadedLinesFile(URI uri, @Nullable InputStream inputStream, boolean readContent) {
        // The stream is stored first and then set again before reading. With readContent true, a
        // null stream is rejected by setInputStream's Validate.notNull.
        this(uri, inputStream);
        if (readContent) {
            setInputStreamAndReadContent(inputStream);
        }
    }

    /**
     * Constructor.
     *
     * @param uri   file uri
     * @param lines file content lines
     */
    public LoadedLinesFile(URI uri, @Nullable LinkedList<String> lines) {
        super(uri, lines);
    }




    @Override
    protected LinkedList<String> read(@WillClose InputStream is) {
        try {
            // readLines without a charset decodes with the platform default charset and strips
            // line terminators. The result is copied into a LinkedList. The stream is closed in
            // every case.
            return new LinkedList<>(IOUtils.readLines(is));
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read from file " + getFilePath(), e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }


}
