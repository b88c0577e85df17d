package ch.ipi.esv.util.io;

import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * Efficient implementation of {@link ByteSource} for
 * {@link java.nio.ByteBuffer}.
 */
public class BufferByteSource extends ByteSource {

	/**
	 * Buffers below this many bytes (8192) are decoded eagerly in asCharSource, so for them a
	 * decoding error is thrown by asCharSource itself rather than when a reader is opened.
	 */
	private static final long CHARSOURCE_WRAP_LIMIT = 8192L;

	private final ByteBuffer data;

	public BufferByteSource() {
		this(BufferUtil.EMPTY);
	}

	private BufferByteSource(ByteBuffer data) {
		Validate.notNull(data);
		this.data = data;
	}

	// -------------------------------------------------------------------------
	/**
	 * A byte source that reads from the given {@link ByteBuffer}.
	 */
	public static @Nonnull BufferByteSource wrap(ByteBuffer buffer) {
		return new BufferByteSource(buffer);
	}

	// -------------------------------------------------------------------------

	private ByteBuffer dup() {
		// A duplicate shares the bytes but has its own position and limit, so reading it never
		// moves the position of data.
		return data.duplicate();
	}

	@Override
	public long size() {
		// Only the bytes between position and limit count, so bytes before the position at wrap
		// time are never read.
		return data.remaining();
	}

	@Override
	public InputStream openStream() {
		// Each stream gets a fresh duplicate, so several open streams read independently from the
		// same start.
		return new ReadableByteBuffer(dup());
	}

	@Override
	public String toString() {
		return String.format("BufferByteSource.wrap(%s)", data);
	}

	@Override
	public CharSource asCharSource(Charset charset) {
		/*
		 * For buffers with less than {@link #CHARSOURCE_WRAP_LIMIT} it's more
		 * efficient to decode the buffer once and wrap the decoded characters
		 * as a CharSource. If the buffer is larger than avoid the need to copy
		 * a large data chunk.
		 */
		return (size() < CHARSOURCE_WRAP_LIMIT) ? decode(dup(), charset)
				: new AsCharSource(charset);
	}

	/**
	 * The strict decoder rejects malformed input; the checked CharacterCodingException is rethrown
	 * unchecked by Throwables.propagate.
	 */
	private static CharSource decode(ByteBuffer buf, Charset charset) {
		try {
			return CharSource.wrap(EncodingUtil.createStrictDecoder(charset)
					.decode(buf));
		} catch (CharacterCodingException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Decodes lazily, on every openStream, so large buffers are never copied into one character
	 * array.
	 */
	private final class AsCharSource extends CharSource {

		private final Charset charset;

		private AsCharSource(Charset charset) {
			Validate.notNull(charset);
			this.charset = charset;
		}

		@Override
		public Reader openStream() {
			// Each reader gets its own decoder because a CharsetDecoder keeps state while
			// decoding.
			return new InputStreamReader(BufferByteSource.this.openStream(),
					EncodingUtil.createStrictDecoder(charset));
		}

		@Override
		public String toString() {
			return BufferByteSource.this.toString() + ".asCharSource("
					+ charset + ")";
		}
	}	

}
