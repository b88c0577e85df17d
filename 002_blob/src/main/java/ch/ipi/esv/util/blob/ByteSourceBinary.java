/*
 * Implements Binary over a Guava ByteSource, reading the source again on every access instead of
 * holding bytes. Buffer and array views are fresh copies, unlike BufferBinary's shared read-only
 * view. IOExceptions from the source surface as unchecked exceptions through Throwables.propagate.
 * Serialization writes the materialized bytes, and a deserialized instance is backed by an
 * in-memory buffer source. Equality, hashing and the cached hash follow the same scheme as
 * BufferBinary.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.io.BufferByteSource;
import ch.ipi.esv.util.io.BufferUtil;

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

/**
 * A {@code Binary} implementation backed by a {@code ByteSource}.
 */
public class ByteSourceBinary implements Binary, Externalizable {

	private static final String MSG_BUFFER_NULL = "source must not be null";

	private static final int NOT_YET_CACHED = 1;

	private transient volatile int cachedHashCode = NOT_YET_CACHED;

	@Nonnull
	private ByteSource data;

	public ByteSourceBinary() {
		this(ByteSource.empty());
	}

	ByteSourceBinary(ByteSource data) {
		Validate.notNull(data, MSG_BUFFER_NULL);
		this.data = data;
	}

	@Override
	public int getSize() {
		try {
			// Sources larger than Integer.MAX_VALUE bytes make checkedCast throw
			// IllegalArgumentException.
			return Ints.checkedCast(data.size());
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	};

	@Override
	public String getDigest(DigestUtil.Algorithm algorithm) {
		try {
			return DigestUtil.getHexDigest(algorithm, data).toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public <T> T process(ByteProcessor<T> processor) throws IOException {
		// Opens a new stream per call and closes it after the processor finishes.
		try (InputStream in = data.openBufferedStream()) {
			return ByteStreams.readBytes(in, processor);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		ByteBuffer buf = BufferUtil.readExternal(in);
		Validate.notNull(buf, MSG_BUFFER_NULL);
		assert buf != null;
		// From here on the binary is backed by the deserialized buffer, no longer by the original
		// source.
		this.data = BufferByteSource.wrap(buf);
		this.cachedHashCode = NOT_YET_CACHED;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		try (InputStream src = data.openBufferedStream()) {
			// Reads the whole source into one buffer of data.size() bytes before writing it.
			ByteBuffer buf = BufferUtil.toBuffer(src, Ints.checkedCast(data.size()));
			BufferUtil.writeExternal(out, buf);
		}
	}

	@Override
	public ByteSource toByteSource() {
		return data;
	}

	@Override
	public ByteBuffer toByteBuffer() {
		// Returns a fresh copy, so changes to it never reach the source.
		return getCopiedContents();
	}

	@Override
	public ByteBuffer getCopiedContents() {
		return copyToBuffer();
	}

	@Override
	public byte[] toByteArray() {
		try {
			return data.read();
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public byte[] toByteArray(int srcPos, byte[] dest, int destPos, int length) {
		// Materializes the entire source first, then copies only the requested range.
		return BufferUtil.copyToArray(copyToBuffer(), srcPos, dest, destPos, length);
	}

	private ByteBuffer copyToBuffer() {
		try (InputStream src = data.openBufferedStream()) {
			return BufferUtil.toBuffer(src, Ints.checkedCast(data.size()));
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public int hashCode() {
		int h = this.cachedHashCode;
		if (h == NOT_YET_CACHED) {
			h = Binaries.hashCode(this);
			// As in BufferBinary, a computed hash of 1 becomes 2 so that the sentinel keeps
			// meaning not yet computed.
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
