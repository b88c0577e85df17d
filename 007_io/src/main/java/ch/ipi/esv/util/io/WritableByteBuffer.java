package ch.ipi.esv.util.io;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Growable in-memory byte sink that can be used as an OutputStream or as a WritableByteChannel.
 * Bytes are appended at the internal buffer's position. Nothing is allocated until the first write
 * or getBuffer call, unless an initial capacity is given.
 */
public class WritableByteBuffer extends OutputStream implements WritableByteChannel {

	// default initial buffer size
	private static final int DEFAULT_INITIAL_SIZE = 256;
	// default increment after this buffer size reached
	private static final int DEFAULT_DOUBLING_LIMIT = 32 * 1024 * 1024;
	// default increment after DEFAULT_DOUBLING_LIMIT reached
	private static final int DEFAULT_INCREMENT_AFTER_LIMIT = DEFAULT_DOUBLING_LIMIT / 4;

	// tunable initial buffer size
	private static final int INITIAL_SIZE = Tunables.getInteger(WritableByteBuffer.class, "initial_size", DEFAULT_INITIAL_SIZE);
	// tunable increment after this buffer size reached
	private static final int DOUBLING_LIMIT = Tunables.getInteger(WritableByteBuffer.class, "doubling_limit", DEFAULT_DOUBLING_LIMIT);
	// tunable increment after DOUBLING_LIMIT reached
	private static final int INCREMENT_AFTER_LIMIT = Tunables.getInteger(WritableByteBuffer.class, "increment_after_limit", DEFAULT_INCREMENT_AFTER_LIMIT);

	// internal buffer
	@CheckForNull
	private ByteBuffer buffer;
	// state field
	private boolean open = true;
	// direct buffer?
	private final boolean direct;


	/**
	 * Constructor.
	 *
	 * @param direct 'true' if a direct buffer should be used, 'false' if a dynamic one is acceptable
	 */
	public WritableByteBuffer(boolean direct) {
		this.direct = direct;
	}

	/**
	 * Constructor.
	 *
	 * @param direct         'true' if a direct buffer should be used, 'false' if a dynamic one is acceptable
	 * @param initialCapacity initial capacity of the buffer
	 */
	public WritableByteBuffer(boolean direct, int initialCapacity) {
		this.direct = direct;
		// With no buffer yet, calcSize starts at INITIAL_SIZE and doubles until initialCapacity
		// fits. For example, 1000 gives 256, 512, then 1024.
		grow(initialCapacity);
	}

	public synchronized byte[] toByteArray() {
		ByteBuffer result = getBuffer();
		// The result is a fresh array sized to the written bytes, so later writes do not show up
		// in it.
		ByteBuffer array = ByteBuffer.allocate(result.remaining());
		// copies all data written so far
		return array.put(result).array();
	}

	/**
	 * Returns a view of the buffer content. Please make sure this {@code ByteBuffer} is no longer manipulated before the returned view of the buffer
	 * content is read.
	 *
	 * @return a flipped duplicate of the internal {@code ByteBuffer}, sharing its content.
	 */
	@Nonnull
	public synchronized ByteBuffer getBuffer() {
		// ensureRoomFor(0) allocates INITIAL_SIZE bytes if nothing was written yet, so the view is
		// never null. Flipping the duplicate sets limit to the written length and position to 0
		// while the internal position stays put, so writing can continue.
		ByteBuffer view = ensureRoomFor(0).duplicate();
		view.flip();
		return view;
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Not synchronized itself; the locking happens in write(ByteBuffer).
		write(ByteBuffer.wrap(b));
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(b);
		// Position is set before limit so that only b[off] to b[off + len - 1] are written.
		buf.position(off).limit(off + len);
		write(buf);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		ensureOpen();
		ensureRoomFor(1).put((byte) b);
	}

	@Override
	public synchronized int write(ByteBuffer src) throws IOException {
		ensureOpen();
		// Read before put, because put drains src. The whole remaining content is always written.
		int len = src.remaining();
		ensureRoomFor(len).put(src);
		return len;
	}

	@Nonnull
	private ByteBuffer ensureRoomFor(int len) {
		if (hasRoomFor(len)) {
			assert buffer != null;
			return buffer;
		}
		return grow(len);
	}

	@Nonnull
	private ByteBuffer grow(int len) {
		ByteBuffer oldBuffer = buffer;
		// The new size comes from the current capacity plus len, not from the free space. For
		// example, capacity 256 with 10 bytes free and a 100 byte write gives a minimum of 356,
		// which rounds up to 512.
		int newSize = calcSize(buffer == null ? 0 : buffer.capacity(), len);
		buffer = direct ? BufferUtil.allocateDirect(newSize) : ByteBuffer.allocate(newSize);
		if (oldBuffer != null) {
			// Flipping limits the copy to the bytes written so far. The new buffer's position ends
			// right after them, ready for appending.
			oldBuffer.flip();
			//noinspection ConstantConditions
			buffer.put(oldBuffer);
		}
		return buffer;
	}

	private boolean hasRoomFor(int len) {
		// A missing buffer never has room, so even a request for 0 bytes allocates one.
		return buffer == null ? false : buffer.remaining() >= len;
	}

	private int calcSize(int currentCapacity, int minimumReqired) {
		int minSize = currentCapacity + minimumReqired;
		int s = currentCapacity;
		if (currentCapacity < 1) {
			s = INITIAL_SIZE;
		}
		while (s < minSize) {
			// Sizes double up to DOUBLING_LIMIT and then grow linearly. With the defaults, 32 MiB
			// is followed by 40 MiB, 48 MiB and so on.
			s = s < DOUBLING_LIMIT ? 2 * s : s + INCREMENT_AFTER_LIMIT;
		}
		return s;
	}

	@Override
	public void close() {
		// Only writes are blocked, and they then throw ClosedChannelException. The content stays
		// readable through getBuffer and toByteArray.
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	private void ensureOpen() throws IOException {
		if (!isOpen()) {
			throw new ClosedChannelException();
		}
	}
}
