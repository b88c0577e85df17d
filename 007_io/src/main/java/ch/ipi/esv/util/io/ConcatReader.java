package ch.ipi.esv.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Iterator;

import javax.annotation.CheckForNull;
import javax.annotation.WillCloseWhenClosed;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;

/**
 * A {@link Reader} for reading from multiple input sources. The parameter {@code sources} is a {@link Iterator} where
 * every element is a {@link Readable} source of characters. When a reader reaches it's end, it will be closed.<br>
 *
 * This implementation is similar to the one of {@link com.google.common.io.MultiReader} from {@code guava}, but it also
 * allows to pass the {@code sources} iteratively. That means that a new iterator might be asked or not, depending on
 * the consumption.
 */
public class ConcatReader extends Reader {

    /**
     * Supplies the sources in order. Each element is taken only once the previous one has hit its
     * end.
     */
    private final Iterator<? extends Readable> sources;

    /**
     * The source being read right now, or null before the first read and after a source has been
     * closed.
     */
    @CheckForNull
    private Readable current;

    /**
     * Create a new instance for reading from multiple inputs specified in the {@code sources}.
     * @param sources an iterator which yields every input source to read from consecutively (not null)
     */
    public ConcatReader(@WillCloseWhenClosed final Iterator<? extends Readable> sources) {
        Validate.notNull(sources);
        this.sources = sources;
    }

    /**
     * Returns the current {@code Readable}. Once the current readable reaches it's end, the next readable will be used.
     * A new readable is only asked if the current readable reaches it's end.
     *
     * @return the current readable or {@code null} if there isn't any more data to read left.
     */
    @CheckForNull
    private Readable getCurrent() {
        // Takes the next source only when none is open, so the iterator advances no further than
        // reading has reached.
        if (null == current && sources.hasNext()) {
            current = sources.next();
        }
        return current;
    }

    /**
     * Closes the current reader (if it is open) and unsets it.
     */
    private void closeCurrent() {
        if (null != current) {
            // A source that is not Closeable is just dropped.
            if (current instanceof Closeable) { // close managed resources
                IOUtils.closeQuietly((Closeable) current);
            }
            current = null;
        }
    }

    @Override
    public synchronized void close() {
        // Closes the open source, then takes and closes every source the iterator still has,
        // including unread ones.
        do {
            closeCurrent();
        } while (null != getCurrent());
    }

    @Override
    public synchronized int read(char[] cbuf, int off, int len) throws IOException {
        // Views cbuf from off for len chars, so each source writes straight into the caller's
        // array.
        final CharBuffer target = CharBuffer.wrap(cbuf, off, len);
        Readable src;
        while ((src = getCurrent()) != null) { // if there's a source available
            final int cnt = src.read(target); // read from it
            if (cnt != -1) { // if chars were read, then return the count
                // A count may be below len even when later sources still have data. Each call
                // reads from a single source only.
                return cnt;
            }
            // An exhausted source is closed and the loop moves on. -1 is returned only once every
            // source is used up.
            closeCurrent(); // otherwise close the current source and check for the next
        }
        return -1; // no sources left, we've reached EOF
    }

}
