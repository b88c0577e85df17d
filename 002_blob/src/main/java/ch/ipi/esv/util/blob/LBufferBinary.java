/*
 * Binary whose bytes live in an LBuffer and are read through a whole-buffer direct ByteBuffer view
 * from LBuffers.bufferView. View-based accessors share that memory, while the copy accessors
 * return independent buffers or arrays. Externalization writes the view and, when read back,
 * copies the bytes into a new LBuffer. The hash code is computed lazily and cached, and equality
 * and text form are delegated to Binaries.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.io.BufferByteSource;
import ch.ipi.esv.util.io.BufferUtil;
import ch.ipi.esv.util.io.ReadableByteBuffer;

import com.google.common.base.Throwables;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

import xerial.larray.buffer.LBuffer;
import xerial.larray.buffer.LBufferAPI;

public class LBufferBinary implements Binary, Externalizable {

	/**
	 * A single zero-length buffer shared by every instance created with the no-arg constructor;
	 * finalize must not release it.
	 */
	private static final LBufferAPI EMPTY = new LBuffer(0);

	private static final String MSG_BUFFER_NULL = "source must not be null";

	/**
	 * Sentinel for "hash not computed yet"; hashCode maps a real hash of 1 to 2, so the sentinel
	 * is never a stored result.
	 */
	private static final int NOT_YET_CACHED = 1;

	/* Type-safe constructors */

	public LBufferBinary() {
		// Externalizable needs a public no-arg constructor; readExternal later replaces the empty
		// data.
		this(EMPTY);
	}

	/* Private fields */

	private transient volatile int cachedHashCode = NOT_YET_CACHED;

	@Nonnull
	private LBufferAPI data;

	/* Construction and finalization */

	LBufferBinary(LBufferAPI data) {
		Validate.notNull(data, MSG_BUFFER_NULL);
		this.data = data;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releasing the shared EMPTY buffer would affect every other instance still using it, so
		// it is skipped.
		if (data != EMPTY) {
			data.release();
		}
		super.finalize();
	}

	@Override
	public int getSize() {
		// Throws IllegalArgumentException when the buffer holds more than Integer.MAX_VALUE bytes.
		return Ints.checkedCast(data.size());
	}

	/* Digest methods */

	@Override
	public String getDigest(DigestUtil.Algorithm algorithm) {
		try {
			return DigestUtil.getHexDigest(algorithm, LBuffers.bufferView(data)).toString();
		} catch (NoSuchAlgorithmException e) {
			// The checked NoSuchAlgorithmException is rethrown unchecked because this method
			// declares no checked exceptions.
			throw Throwables.propagate(e);
		}
	}

	/* Specialized methods */

	@Override
	public <T> T process(ByteProcessor<T> processor) throws IOException {
		try (InputStream in = new ReadableByteBuffer(LBuffers.bufferView(data))) {
			// Bytes stream from the view to the processor until the input ends or the processor
			// returns false.
			return ByteStreams.readBytes(in, processor);
		}
	}

	/* Externalization methods */

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		final ByteBuffer buf = BufferUtil.readExternal(in);
		Validate.notNull(buf, MSG_BUFFER_NULL);
		assert buf != null;
		this.data = LBuffers.copy(buf);
		// The contents have changed, so the cached hash must be recomputed on next use.
		this.cachedHashCode = NOT_YET_CACHED;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		BufferUtil.writeExternal(out, LBuffers.bufferView(data));
	}

	/* Access methods */

	@Override
	public ByteSource toByteSource() {
		return BufferByteSource.wrap(LBuffers.bufferView(data));
	}

	@Override
	public ByteBuffer toByteBuffer() {
		// Read-only wrapper over shared memory: callers cannot write through it but see the same
		// bytes.
		return LBuffers.bufferView(data).asReadOnlyBuffer();
	}

	@Override
	public ByteBuffer getCopiedContents() {
		// The view is of a fresh copy, so it is writable and independent of this binary.
		return LBuffers.bufferView(LBuffers.copy(data));
	}

	@Nonnull
	public LBufferAPI getCopiedContentsAsLBuffer() {
		return LBuffers.copy(data);
	}

	@Override
	public byte[] toByteArray() {
		return LBuffers.copy(data).toArray();
	}

	@Override
	public byte[] toByteArray(final int srcPos, final byte[] dest, final int destPos, final int length) {
		return BufferUtil.copyToArray(LBuffers.bufferView(data), srcPos, dest, destPos, length);
	}

	/* Generated object methods */

	@Override
	public int hashCode() {
		// The volatile field is read once into a local; concurrent first calls compute the same
		// value, so a race only repeats the work.
		int h = cachedHashCode;
		if (h == NOT_YET_CACHED) {
			h = Binaries.hashCode(this);
			// A computed hash equal to the sentinel 1 is stored as 2, so it is not recomputed on
			// every call.
			if (h == NOT_YET_CACHED) {
				h++;
			}
			cachedHashCode = h;
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality holds with any Binary implementation whose contents match, not just
		// LBufferBinary.
		return (obj instanceof Binary) && Binaries.equals(this, (Binary) obj);
	}

	@Override
	public String toString() {
		return Binaries.toString(this);
	}
}
