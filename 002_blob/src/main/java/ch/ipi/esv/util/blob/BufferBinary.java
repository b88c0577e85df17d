/*
 * Implements Binary over a ByteBuffer kept without copying. Read paths hand out read-only views or
 * copies, so callers cannot move or change the held buffer. Equality, hashing and toString go
 * through Binaries, so a BufferBinary compares by the same rules as other Binary implementations.
 * The hash is computed lazily and cached. Serialization writes and reads the buffer through
 * BufferUtil.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.io.BufferUtil;
import ch.ipi.esv.util.io.ReadableByteBuffer;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;

/**
 * A {@code Binary} implementation backed by a {@code ByteBuffer}.
 * 
 * <p>
 * <em>Warning: the type of the provided parameter is currently not immutable
 * and thus synchronisation measures must be taken so that the contents does not
 * change.</em>
 */
public class BufferBinary implements Binary, Externalizable {

	private static final String MSG_BUFFER_NULL = "buffer must not be null";

	/**
	 * Marks the hash as not yet computed; hashCode never stores this value.
	 */
	private static final int NOT_YET_CACHED = 1;

	private transient volatile int cachedHashCode = NOT_YET_CACHED;

	@Nonnull
	private ByteBuffer data;

	/**
	 * Externalizable requires a public no-argument constructor; readExternal then replaces the
	 * empty buffer.
	 */
	public BufferBinary() {
		this(BufferUtil.EMPTY);
	}

	BufferBinary(ByteBuffer data) {
		if (data == null)
			throw new IllegalArgumentException(MSG_BUFFER_NULL);
		this.data = data;
	}

	@Override
	public int getSize() {
		// Size is the limit, not the remaining bytes: a buffer with position 4 and limit 10
		// reports 10.
		return data.limit();
	};

	@Override
	public String getDigest(DigestUtil.Algorithm algorithm) {
		try {
			return DigestUtil.getHexDigest(algorithm, data).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T> T process(ByteProcessor<T> processor) throws IOException {
		// A read-only view has its own position, so processing leaves the held buffer untouched.
		try (InputStream in = new ReadableByteBuffer(data.asReadOnlyBuffer())) {
			return ByteStreams.readBytes(in, processor);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		ByteBuffer buf = BufferUtil.readExternal(in);
		if (buf == null)
			throw new IllegalArgumentException(MSG_BUFFER_NULL);
		this.data = buf;
		// The content has just changed, so any earlier hash is discarded.
		this.cachedHashCode = NOT_YET_CACHED;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		BufferUtil.writeExternal(out, data);
	}

	@Override
	public ByteSource toByteSource() {
		return new ByteSource() {

			@Override
			public InputStream openStream() throws IOException {
				// Every stream wraps a fresh read-only view, so concurrent streams do not share a
				// position.
				return new ReadableByteBuffer(toByteBuffer());
			}

			@Override
			public InputStream openBufferedStream() throws IOException {
				// The data is already in memory, so no extra buffering layer is added.
				return openStream();
			}

			@Override
			public byte[] read() throws IOException {
				return toByteArray();
			}

			@Override
			public long size() throws IOException {
				return getSize();
			}
		};
	}

	@Override
	public ByteBuffer toByteBuffer() {
		return data.asReadOnlyBuffer();
	}

	@Override
	public ByteBuffer getCopiedContents() {
		return BufferUtil.clone(data);
	}

	@Override
	public byte[] toByteArray() {
		// Copies the whole range from index 0 up to the limit.
		return toByteArray(0, null, 0, data.limit());
	}

	@Override
	public byte[] toByteArray(int srcPos, byte[] dest, int destPos, int length) {
		return BufferUtil.copyToArray(this.data, srcPos, dest, destPos, length);
	}

	@Override
	public int hashCode() {
		int h = this.cachedHashCode;
		if (h == NOT_YET_CACHED) {
			h = Binaries.hashCode(this);
			// A real hash equal to the sentinel is bumped to 2 so it still counts as cached;
			// concurrent callers may compute it twice but store the same value.
			if (h == NOT_YET_CACHED)
				h++;
			cachedHashCode = h;
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Binary && Binaries.equals(this, (Binary) obj);
	}

	@Override
	public String toString() {
		return Binaries.toString(this);
	}

}
