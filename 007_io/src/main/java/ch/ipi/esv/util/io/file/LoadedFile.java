package ch.ipi.esv.util.io.file;

import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.annotation.Exclude;
import ch.ipi.esv.util.type.annotation.Skip;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillClose;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

/**
 * Superclass to handle a file which has been loaded into memory.
 * The file path and the file name can be always retrieved.
 * </p><p>
 * The content data is usually represented by one of the following classes:
 * {@link LoadedByteArrayFile}, {@link LoadedLinesFile}.
 * </p>
 * Subclasses only need to override the method {@link #read(InputStream)}.
 *
 * @param <T> the datatype in which the file's content has been read into
 *            (byte[], LinkedList lines read from file, etc.)
 */
public abstract class LoadedFile<T extends Serializable> extends PrettyPrintObject implements Serializable {

    private static final long serialVersionUID = -976170043L;

    private String filePath;
    private String fileName;

    /**
     * Content, stream and flag are left out of toString; only path and name are printed.
     */
    @Exclude(Skip.TO_STRING)
    private T content;
    @Exclude(Skip.TO_STRING)
    private InputStream inputStream;
    @Exclude(Skip.TO_STRING)
    private boolean contentExists = false;


    /**
     * Constructor.
     *
     * @param uri file uri
     */
    protected LoadedFile(URI uri) {
        this(uri, (InputStream) null);
    }

    /**
     * Constructor.
     *
     * @param uri         file uri
     * @param inputStream input stream to the file content
     */
    protected LoadedFile(URI uri, @Nullable InputStream inputStream) {
        Validate.notNull(uri);

        // The path is the full URI string, for example file:/C:/dir%5Ca.txt becomes
        // file:/C:/dir\a.txt. getName accepts both separators, so the name is a.txt.
        filePath = uri.toString();
        // In some cases, the backslashes (which are used by Windows) are percent-encoded
        // "%5C" --> "\"
        filePath = filePath.replace("%5C", "\\");
        fileName = FilenameUtils.getName(filePath);

        // The stream is only stored here; reading is deferred until the content is first
        // requested.
        this.inputStream = inputStream;
    }

    /**
     * Constructor.
     *
     * @param uri     file uri
     * @param content file content
     */
    protected LoadedFile(URI uri, @Nullable T content) {
        // Chains with no stream, then marks the content as present even when it is null, so
        // getContent never tries to read.
        this(uri, (InputStream) null);

        this.content = content;
        contentExists = true;
    }





    /**
     * Returns the file path with which this object has been created.
     *
     * @return the file path with which this object has been created
     */
    @Nonnull
    public String getFilePath() {
        return filePath;
    }

    /**
     * The file name including its extension.
     *
     * @return the file name including its extension
     */
    @Nonnull
    public String getFileName() {
        return fileName;
    }

    /**
     * Assigns a different input stream to this object. This will be used as soon
     * as the content is requested.
     * Any previously read existing content will be cleared.
     *
     * @param inputStream the new inputstream
     */
    public void setInputStream(InputStream inputStream) {
        // A null stream is rejected. Clearing the content forces the next getContent to read from
        // this new stream.
        Validate.notNull(inputStream);
        this.inputStream = inputStream;
        clearContent();
    }

    /**
     * Assigns a different input stream to this object and immediately reads
     * the content.
     *
     * @param inputStream the new inputstream
     */
    public void setInputStreamAndReadContent(InputStream inputStream) {
        setInputStream(inputStream);
        readContent();
    }

    /**
     * This is the central method which will do the actual reading of the given
     * InputStream. This is already defined in the common constructors.
     * Please document if you have a different constructor which calls this so
     * that your subclass passes the InputStream to the method.
     *
     * @param is the inputstream fo the file to read
     * @return the read content
     */
    protected abstract T read(@WillClose InputStream is);

    /**
     * This will call the {@code read()}-method when the file has not been read
     * before using either this getContent() method or the previously set
     * InputStream. If an InputStream has been set it will be read,
     * otherwise an {@link IllegalStateException} will be thrown.
     */
    private void readContent() {
        // Reads at most once. read closes the stream, and the reference is dropped afterwards so a
        // closed stream is never reused. Later calls return the cached content without needing a
        // stream.
        if (!contentExists) {
            if (inputStream == null) {
                throw new IllegalStateException("No input stream for " + filePath);
            }
            content = read(inputStream);
            contentExists = true;
            inputStream = null;
        }
    }

    /**
     * Clears the content so that a later getContent will read it again
     * using the result of the underlying {@code read()}-method.
     * Sets {@code content} to {@code null}, sets the contentExists flag to false.
     */
    private void clearContent() {
        content = null;
        contentExists = false;
    }

    /**
     * Returns the content of the file. The content will be read when this
     * method is called for the first time.
     * The content is a {@code byte[]} for most cases, but may be a
     * {@code LinkedList<String>} for {@link LoadedLinesFile}s, etc (depending
     * on the implementation of {@link #read(InputStream)}).
     *
     * @return the content of the file or {@code null} if the content was given as {@code null}
     */
    @CheckForNull
    public T getContent() {
        // Throws IllegalStateException on the first call if neither content nor a stream was
        // given.
        readContent();
        return content;
    }





}
