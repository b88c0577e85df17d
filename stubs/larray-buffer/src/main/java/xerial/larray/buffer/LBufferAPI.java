/*
 * Stand-in for org.xerial.larray:larray-buffer 0.4.1, which fails on Java 17: its static
 * initializer looks for a DirectByteBuffer constructor that the JDK no longer has.
 * Holds only the members that 002_blob calls, backed by a direct ByteBuffer (so at most 2 GB).
 */
package xerial.larray.buffer;

import java.nio.ByteBuffer;

/**
 * Access to the bytes of an {@link LBuffer} or of a view of one.
 */
public class LBufferAPI {

	private ByteBuffer m;

	LBufferAPI(ByteBuffer m) {
		this.m = m;
	}

	/**
	 * Drop the memory; the buffer must not be used afterwards.
	 */
	public void release() {
		// Memory is freed only when collected, unlike larray, which frees it at once. Later calls
		// throw NullPointerException.
		m = null;
	}

	public long size() {
		return m.capacity();
	}

	/**
	 * Copy {@code size} bytes from {@code srcOffset} of this buffer to {@code destOffset} of {@code dest}.
	 */
	public void copyTo(long srcOffset, LBufferAPI dest, long destOffset, long size) {
		final int len = Math.toIntExact(size);
		dest.toDirectByteBuffer(destOffset, len).put(toDirectByteBuffer(srcOffset, len));
	}

	/**
	 * A view of the range [from, to) that shares this buffer's memory.
	 */
	public LBufferAPI view(long from, long to) {
		if (from > to) {
			throw new IllegalArgumentException(String.format("invalid range %,d to %,d", from, to));
		}
		return new LBufferAPI(toDirectByteBuffer(from, Math.toIntExact(to - from)));
	}

	public byte[] toArray() {
		final byte[] b = new byte[Math.toIntExact(size())];
		toDirectByteBuffer(0, b.length).get(b);
		return b;
	}

	/**
	 * Buffers over the whole content; writing to them modifies this buffer.
	 */
	public ByteBuffer[] toDirectByteBuffers() {
		return new ByteBuffer[] { toDirectByteBuffer(0, Math.toIntExact(size())) };
	}

	/**
	 * A buffer over the range [offset, offset + size); writing to it modifies this buffer.
	 */
	public ByteBuffer toDirectByteBuffer(long offset, int size) {
		final int from = Math.toIntExact(offset);
		return m.duplicate().position(from).limit(from + size).slice();
	}
}
