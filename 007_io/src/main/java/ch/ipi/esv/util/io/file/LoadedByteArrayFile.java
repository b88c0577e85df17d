package ch.ipi.esv.util.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.annotation.Nullable;
import javax.annotation.WillClose;

import org.apache.commons.io.IOUtils;

/**
 * Loaded file whose content is the raw bytes of the stream.
 */
public class LoadedByteArrayFile extends LoadedFile<byte[]> {

    private static final long serialVersionUID = 336127187L;



    /**
     * Constructor.
     *
     * @param uri file uri
     */
    public LoadedByteArrayFile(URI uri) {
        super(uri);
    }

    /**
     * Constructor.
     *
     * @param uri         file uri
     * @param inputStream input stream to the file content
     */
    public LoadedByteArrayFile(URI uri, @Nullable InputStream inputStream) {
        super(uri, inputStream);
    }

    /**
     * Constructor.
     *
     * @param uri         file uri
     * @param inputStream input stream to the file content
     * @param readContent true to immediately read the data into the byte[]
     */
    public LoadedByteArrayFile(URI uri, @Nullable InputStream inputStream, boolean readContent) {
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
     * @param uri     file uri
     * @param content file content bytes
     */
    public LoadedByteArrayFile(URI uri, @Nullable byte[] content) {
        super(uri, content);
    }




    /**
     * Reads the whole stream into memory and closes it in every case. An IOException is rethrown
     * unchecked with the file path.
     */
    @Override
    protected byte[] read(@WillClose InputStream is) {
        try {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read from file " + getFilePath(), e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
