/*
 * Exposes a ByteBuffer as both an InputStream and a ReadableByteChannel, consuming bytes by
 * advancing the buffer's own position. An open flag, cleared by close and set again by reopen,
 * gates the read methods. Reopen also rewinds the buffer to position zero. Mark and reset delegate
 * to the buffer's own mark.
 */
package ch.ipi.esv.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads directly from the provided {@link ByteBuffer}. Reading from a closed instance will throw an
 * {@link IOException IOException}; {@link #reopen()} opens it again and rewinds the buffer.
 * @see java.io.ByteArrayInputStream
 */
public class ReadableByteBuffer extends InputStream implements ReadableByteChannel {

    private static final int BYTE_MASK = 0xFF;

    private final ByteBuffer buffer;

    private boolean open = true;

    public ReadableByteBuffer(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public synchronized void reopen() {
        this.open = true;
        this.buffer.rewind();
    }

    @Override
    public synchronized void close() {
        this.open = false;
    }

    @Override
    public synchronized boolean isOpen() {
        return this.open;
    }

    private void ensureOpen() throws IOException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
    }

    @Override
    public synchronized int available() throws IOException {
        return this.buffer.remaining();
    }

    @Override
    public long skip(final long n) throws IOException {
        // Caps the skip at the bytes left. For example, with n=10 and 4 remaining, the position
        // moves by 4 and 4 is returned. This method neither checks the open flag nor synchronizes.
        long skip = n;
        final int remaining = this.buffer.remaining();
        if (n > remaining) {
            skip = Math.min(remaining, n);
        }
        this.buffer.position((int) (this.buffer.position() + skip));
        return skip;
    }

    @Override
    public synchronized int read() throws IOException {
        ensureOpen();
        if (!this.buffer.hasRemaining()) {
            return -1;
        }
        // The mask maps the signed byte to 0..255, so a 0xFF byte comes back as 255 rather than
        // -1, which callers would read as end of stream.
        return this.buffer.get() & BYTE_MASK;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return read(ByteBuffer.wrap(b));
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final ByteBuffer buf = ByteBuffer.wrap(b);
        // Narrows the wrapped array to the slice from off to off+len, so the shared channel read
        // fills only that slice.
        buf.position(off).limit(off + len);
        return read(buf);
    }

    @Override
    public synchronized int read(final ByteBuffer dst) throws IOException {
        ensureOpen();
        final int remaining = this.buffer.remaining();
        final int requested = dst.remaining();

        final int fetched = Math.min(remaining, requested);
        // When either side has nothing left, this returns -1. A zero-length request therefore also
        // gets -1, not 0.
        if (fetched < 1) {
            return -1;
        }

        ByteBuffer src = this.buffer; // try without a view first
        // If dst cannot take every remaining byte, a duplicate limited to fetched bytes is copied
        // instead, so put does not overflow dst. Only the duplicate is consumed, so the original
        // position is advanced by hand. For example, with 10 remaining at position 0 and room for
        // 4, the view ends at 4, the buffer moves to 4, and 4 is returned.
        if (fetched < remaining) { // more than requested is available, use a limited view
            src = this.buffer.duplicate();

            final int end = src.position() + fetched;
            src.limit(end);
            this.buffer.position(end);
        }
        dst.put(src);
        return fetched;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(final int readlimit) {
        this.buffer.mark();
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            this.buffer.reset();
        } catch (final InvalidMarkException e) {
            throw new IOException("invalid mark", e);
        }
    }

}
