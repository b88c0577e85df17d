/*
 * Provides a read-only, in-memory java.sql.Blob whose bytes live in a Binary field that every
 * Binary method and getSize delegate to. Instances come from the from factories: an argument that
 * already is a SerializableBlob is returned as is, a byte array or Binary is wrapped, and any
 * other JDBC Blob is read fully into memory through LOBUtil.readBLOB. The position,
 * setBinaryStream, setBytes and truncate methods all throw UnsupportedOperationException. Streams
 * from getBinaryStream can be counted in a counter shared by all instances and registered with a
 * per-instance Closer that finalize closes.
 */
package ch.ipi.esv.util.blob.db;

import ch.ipi.esv.util.blob.Binaries;
import ch.ipi.esv.util.blob.Binary;
import ch.ipi.esv.util.blob.DigestUtil;
import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.BufferUtil;
import ch.ipi.esv.util.io.ReadableByteBuffer;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableBlob implements Blob, Binary {

	private static final long serialVersionUID = -1855437876L;
	
	
	private static final Logger LOG = LoggerFactory.getLogger(SerializableBlob.class);	
	
	/**
	 * When true, getBinaryStream wraps the buffer from toByteBuffer in a fresh Binary before
	 * opening the stream, instead of opening the held Binary's own byte source.
	 */
	private static final boolean DEFENSIVE_COPY = Tunables.getBoolean(SerializableBlob.class, "defensive_copies", false);
	private static final boolean STREAM_TRACKING = Tunables.getBoolean(SerializableBlob.class, "stream_tracking", true);
	/**
	 * Once the shared count of open tracked streams exceeds this, each further tracked stream logs
	 * a debug message; with the default 32, opening a 33rd stream while 32 are still open logs it.
	 */
	private static final long LEAK_WARNING_LIMIT = Tunables.getLong(SerializableBlob.class, "leak_warning_limit", 32L);
	

	/**
	 * Raised in trackClose and lowered in the wrapper's close, across every instance.
	 */
	private static final AtomicLong OPEN_COUNT = new AtomicLong();

	/**
	 * Passed to LOBUtil.readBLOB as the direct-buffer threshold in from(Blob): with the default
	 * 204800, a 300 KB blob is read into a direct buffer and a 100 KB blob into a heap buffer.
	 */
	private static final int ON_HEAP_LIMIT = Tunables.getInteger(SerializableBlob.class, "heap_limit", 200 * 1024);
	
	
	/**
	 * Created on the first tracked stream; transient, so a deserialized instance starts without
	 * one.
	 */
	@CheckForNull
	private transient volatile Closer tracked;


	/**
	 * Replaced as a whole by copyFrom and free rather than modified in place.
	 */
	private volatile Binary data;


	/**
	 * Starts with empty contents, so length() returns 0.
	 */
	public SerializableBlob() {
		super();
		data = Binaries.empty();
	}


	private SerializableBlob(final Binary data) {
		super();
		assert (data != null);
		this.data = data;
	}


	/**
	 * Closes every tracked stream of this instance that is still registered when the object is
	 * finalized.
	 */
	@Override
	protected void finalize() throws Throwable {

		Closer t = tracked;
		if (t != null) {
			t.close();
		}

		super.finalize();
	}


	public static SerializableBlob from(final byte... data) {
		return from(Binaries.of(data));
	}


	public static SerializableBlob from(final Binary data) {

		if (data instanceof SerializableBlob) {
			return (SerializableBlob) data;
		}
		
		return new SerializableBlob(data);
	}


	public static SerializableBlob from(final Blob blob) throws SQLException {
		if (blob instanceof SerializableBlob) {
			return (SerializableBlob) blob;
		}
		// Reads the whole source blob into memory, so later reads no longer touch the database.
		return new SerializableBlob(Binaries.wrap(LOBUtil.readBLOB(blob, ON_HEAP_LIMIT)));
	}


	@Override
	public int getSize() {
		return data.getSize();
	}


	@Override
	public ByteBuffer getCopiedContents() {
		return data.getCopiedContents();
	}


	@Override
	public String getDigest(final DigestUtil.Algorithm algorithm) {
		return data.getDigest(algorithm);
	}


	@Override
	public <T> T process(final ByteProcessor<T> processor) throws IOException {
		return data.process(processor);
	}

	@Override
	public byte[] toByteArray() {
		return data.toByteArray();
	}


	@Override
	public byte[] toByteArray(final int srcPos, final byte[] dest, final int destPos, final int length) {
		return data.toByteArray(srcPos, dest, destPos, length);
	}


	@Override
	public ByteSource toByteSource() {
		return data.toByteSource();
	}


	@Override
	public ByteBuffer toByteBuffer() {
		return data.toByteBuffer();
	}


	/**
	 * LOBUtil.copyBLOB hands over to copyFrom when the target is a SerializableBlob and otherwise
	 * writes through the target's setBinaryStream.
	 */
	public void write(final Blob target) throws SQLException {
		LOBUtil.copyBLOB(this, target);
	}


	/**
	 * Called by LOBUtil.copyBLOB for a SerializableBlob destination. Another SerializableBlob's
	 * Binary is shared by reference; any other source is read from its stream, using its length
	 * capped at Integer.MAX_VALUE as the size estimate from which BufferUtil decides between a
	 * direct and a heap buffer.
	 */
	public void copyFrom(final Blob source) throws SQLException {

		if (source instanceof SerializableBlob) {
			data = ((SerializableBlob) source).data;
		} else {
			int estimatedSize = (int) Math.min(source.length(), (long) Integer.MAX_VALUE);
			boolean direct = BufferUtil.suggestDirect(estimatedSize);

			try {
				data = Binaries.wrap(BufferUtil.toBuffer(source.getBinaryStream(), direct, estimatedSize));
			} catch (IOException e) {
				throw new SQLException("blob copy failed", e);
			}
		}

	}


	@Override
	public int hashCode() {
		return Binaries.hashCode(this);
	}


	@Override
	public boolean equals(final Object obj) {
		// Compares by contents against any Binary, matching hashCode through Binaries.
		return (obj instanceof Binary) && Binaries.equals(this, (Binary) obj);
	}


	@Override
	public String toString() {
		return "SerializableBlob [" + toByteBuffer().remaining() + " b]";
	}


	@Override
	public InputStream getBinaryStream() throws SQLException {
		try {

			final InputStream is;

			if (DEFENSIVE_COPY) {
				is = Binaries.wrap(toByteBuffer()).toByteSource().openBufferedStream();
			} else {
				is = toByteSource().openBufferedStream();
			}

			return tracking(is);

		} catch (IOException e) {
			throw new SQLException("opening Blob failed", e);
		}
	}


	@Override
	public InputStream getBinaryStream(final long pos, final long length) throws SQLException {
		assertCorrectRange(pos, length);

		// JDBC positions start at 1: pos 1 with length 4 gives start 0 and end 4, the first four
		// bytes; the buffer is duplicated so the shared one's position and limit stay untouched.
		int start = (int) pos - 1;
		int end = (int) (start + length);

		ByteBuffer range = toByteBuffer().duplicate();
		range.position(start).limit(end);

		return tracking(new ReadableByteBuffer(range));
	}


	@Override
	public byte[] getBytes(final long pos, final int length) throws SQLException {
		assertCorrectRange(pos, length);

		int start = (int) pos - 1;
		int end = start + length;

		ByteBuffer range = toByteBuffer().duplicate();
		range.position(start).limit(end);

		ByteBuffer result = ByteBuffer.allocate(length);
		result.put(range);
		return result.array();
	}


	/**
	 * Example with 10 bytes available: pos 8, length 3 gives 11, not above 11, so it passes; pos
	 * 9, length 3 gives 12 and is rejected.
	 */
	private void assertCorrectRange(final long pos, final long length) throws SQLException {
		int availableLength = toByteBuffer().remaining();
		final boolean positionTooLow = pos < 1;
		final boolean positionTooHigh = pos + length > 1 + availableLength;
		final boolean tooMuchRequested = length > availableLength;
		// @formatter:off
		if (	positionTooLow 
			||	positionTooHigh
			|| 	tooMuchRequested) {
			throw new SQLException("Invalid Arguments for Blob range");
		}
		// @formatter:on
	}


	@Override
	public long length() throws SQLException {
		return getSize();
	}


	@Override
	public long position(final byte[] pattern, final long start) throws SQLException {
		throw new UnsupportedOperationException("SerializableBlob: position not supported");
	}


	@Override
	public long position(final Blob pattern, final long start) throws SQLException {
		throw new UnsupportedOperationException("SerializableBlob: position with blob not supported");
	}


	@Override
	public OutputStream setBinaryStream(final long pos) throws SQLException {
		throw new UnsupportedOperationException("SerializableBlob: setBinaryStream not supported");
	}


	@Override
	public int setBytes(final long pos, final byte[] bytes) throws SQLException {
		throw new UnsupportedOperationException("SerializableBlob: setBytes not supported");
	}


	@Override
	public int setBytes(final long pos, final byte[] bytes, final int offset, final int len) throws SQLException {
		throw new UnsupportedOperationException("SerializableBlob: setBytes with offset not supported");
	}


	@Override
	public void truncate(final long len) throws SQLException {
		throw new UnsupportedOperationException("SerializableBlob: truncate not supported");
	}


	/**
	 * Leaves the instance usable as an empty blob.
	 */
	@Override
	public void free() throws SQLException {
		data = Binaries.empty();
	}


	/**
	 * With tracking on, the stream is counted and registered with this instance's Closer so
	 * finalize can close it; with tracking off it is returned unchanged and never counted.
	 */
	private InputStream tracking(final InputStream is) {

		if (STREAM_TRACKING) {
			final InputStream wrapped = trackClose(is);

			Closer t = tracked;
			if (t == null) {
				t = Closer.create();
				tracked = t;
			}
			return t.register(wrapped);
		}

		return is;
	}


	@Nonnull
	private static InputStream trackClose(final InputStream is) {

		final long open = OPEN_COUNT.incrementAndGet();
		if (open > LEAK_WARNING_LIMIT) {
			LOG.debug("resources might be leaking... [open count={}]", open);
		}

		// Forwards every call to the given stream; only close adds behaviour, lowering the shared
		// open count before closing it.
		return new InputStream() {

			@Override
			public int read() throws IOException {
				return is.read();
			}


			@Override
			public int read(byte[] b) throws IOException {
				return is.read(b);
			}


			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				return is.read(b, off, len);
			}


			@Override
			public long skip(final long n) throws IOException {
				return is.skip(n);
			}


			@Override
			public String toString() {
				return is.toString();
			}


			@Override
			public int available() throws IOException {
				return is.available();
			}


			@Override
			public void close() throws IOException {
				OPEN_COUNT.decrementAndGet();
				is.close();
			}


			@Override
			public void mark(int readlimit) {
				is.mark(readlimit);
			}


			@Override
			public void reset() throws IOException {
				is.reset();
			}


			@Override
			public boolean markSupported() {
				return is.markSupported();
			}
		};
	}

}
