package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.BufferUtil;
import ch.ipi.esv.util.io.EncodingUtil;
import ch.ipi.esv.util.io.ReadableByteBuffer;
import ch.ipi.esv.util.io.TempFiles;
import ch.ipi.esv.util.io.WritableByteBuffer;
import ch.ipi.esv.util.type.AutoCloseables;
import ch.ipi.esv.util.type.box.Boxes;
import ch.ipi.esv.util.type.bridge.function.Consu;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.cache.Weigher;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharSource;
import com.google.common.io.CharStreams;
import com.google.common.io.FileBackedOutputStream;
import com.google.common.primitives.Ints;
import com.google.common.primitives.SignedBytes;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillClose;
import javax.annotation.WillNotClose;

import org.apache.commons.lang3.Validate;

import xerial.larray.buffer.LBufferAPI;

/**
 * Utility for {@link Binary}s.
 */
public class Binaries {
	private Binaries() {
	}

	private static final Path TMP_DIR;
	static {
		// Read once at class initialisation. Later changes to the tunable are not picked up.
		TMP_DIR = Paths.get(Tunables.getString(Binaries.class, "tmp_dir", TempFiles.getTempDirectory().toString()));
	}

	/**
	 * The default memory threshold.
	 */
	private static final int DEFAULT_LIMIT = 512 * 1024;

	/**
	 * Temp buffer size for random.
	 */
	private static final int RANDOM_TMP_BUFFER_SIZE = 2 * 1024;
	
	/**
	 * The memory threshold to switch to direct buffer for random binarys.
	 */
	private static final int RANDOM_DIRECT_BUFFER_LIMIT = Tunables.getInteger(Binaries.class, "rnd_memory_threshold", DEFAULT_LIMIT);

	/**
	 * The memory threshold for serialization before the data is backed by a file.
	 */
	private static final int SERIALIZE_MEMORY_THRESHOLD = Tunables.getInteger(Binaries.class, "serialize_memory_threshold", DEFAULT_LIMIT);
	
	/**
	 * Bytes held in memory by encode(CharsetEncoder, Readable) before the capture spills to a temp
	 * file.
	 */
	private static final int ENCODE_CAPTURE_MEMORY_THRESHOLD = Tunables.getInteger(Binaries.class, "encode_memory_threshold", DEFAULT_LIMIT);

	/**
	 * Minimal size of a GZIP stream.
	 */
	private static final int MINIMAL_GZIP_SIZE = 18;
	
	/**
	 * The uncompressed size is the last 4 bytes of a GZIP stream, so it is read at limit minus
	 * this offset.
	 */
	private static final int GZIP_FOOTER_UNCOMPRESSED_SIZE_OFFSET = Integer.BYTES;
	
	/**
	 * The shared empty instance returned by empty(), of(), unsigned() and signed() when given no
	 * bytes.
	 */
	private static final Binary EMPTY = new BufferBinary();

	/**
	 * UTF8 Bom characters.
	 */
	private static final Binary UTF8_BOM = unsigned(0xEF, 0xBB, 0xBF);
	
	/**
	 * Returned by probeContent for empty data and for unknown types.
	 */
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * Weighter using {@link Binary#getSize()}.
	 */
	private static final Weigher<?, ? super Binary> WEIGHTER = new Weigher<Object, Binary>() {
		@Override
		public int weigh(final Object key, final Binary value) {
			// A null value weighs 0.
			return value == null ? 0 : value.getSize();
		}
	};

	/**
	 * Used only for the streaming hashCode path, so hashes depend on this function staying the
	 * same.
	 */
	private static final HashFunction HASHCODE_FUN = Hashing.murmur3_32();

	@Nonnull
	public static Binary empty() {
		return EMPTY;
	}

	@Nonnull
	public static Binary of(final byte... data) {
		return data.length == 0 ? EMPTY : new BufferBinary(BufferUtil.clone(ByteBuffer.wrap(data)));
	}

	@Nonnull
	public static Binary unsigned(final long... data) {
		if (data.length == 0) {
			return EMPTY;
		} else {
			final ByteBuffer buf = ByteBuffer.allocate(data.length);
			for (final long b : data) {
				// Values outside 0..255 throw IllegalArgumentException.
				buf.put(UnsignedBytes.checkedCast(b));
			}
			// The buffer is exactly data.length long, so rewinding exposes all written bytes.
			buf.rewind();
			return wrap(buf);
		}
	}

	@Nonnull
	public static Binary signed(final long... data) {
		if (data.length == 0) {
			return EMPTY;
		} else {
			final ByteBuffer buf = ByteBuffer.allocate(data.length);
			for (final long b : data) {
				// Values outside -128..127 throw IllegalArgumentException.
				buf.put(SignedBytes.checkedCast(b));
			}
			buf.rewind();
			return wrap(buf);
		}
	}
	
	public static Binary random(final int size) {
		final Random rnd = new Random();
		// Sizes above the tunable threshold go into a direct buffer instead of the heap.
		final boolean direct = size > RANDOM_DIRECT_BUFFER_LIMIT;
		final ByteBuffer buf = direct ? BufferUtil.allocateDirect(size) : ByteBuffer.allocate(size);
		// The chunk never exceeds size, and each put is cut to the remaining space. For size 5000
		// the chunks are 2048, 2048 and 904. Size 0 skips the loop; a negative size fails in
		// allocate.
		final byte[] bytes = new byte[Math.min(size, RANDOM_TMP_BUFFER_SIZE)];
		
		while (buf.hasRemaining()) {
			rnd.nextBytes(bytes);
			buf.put(bytes, 0, Math.min(buf.remaining(), RANDOM_TMP_BUFFER_SIZE));
		}
		
		buf.flip();
		return wrap(buf);
	}

	/**
	 * Create a Binary by wrapping an {@link LBufferAPI}.
	 *
	 * @param data The data.
	 *
	 * @return The Binary wrapping the data.
	 */
	@Nonnull
	public static Binary wrap(final LBufferAPI data) {
		return new LBufferBinary(data);
	}

	/**
	 * Create a Binary by wrapping a {@link ByteBuffer}.
	 *
	 * @param data The data.
	 *
	 * @return The Binary wrapping the data.
	 */
	@Nonnull
	public static Binary wrap(final ByteBuffer data) {
		return new BufferBinary(data);
	}

	@Nonnull
	public static Binary wrap(final ByteSource data) {
		return new ByteSourceBinary(data);
	}

	/**
	 * Create a source by wrapping a supplier.
	 * The supplied binary is fetched each time the source is opened or its size asked.
	 *
	 * @param producer The producer of the data.
	 *
	 * @return The source providing the produced data.
	 */
	@Nonnull
	public static ByteSource delayed(final Supplier<? extends Binary> producer) {
		return future(Boxes.delay(producer));
	}

	/**
	 * Create a source by wrapping a future.
	 * The future binary is fetched each time the source is opened or its size asked.
	 *
	 * @param binary The future providing the binary.
	 *
	 * @return The source providing the future binary.
	 */
	@Nonnull
	public static ByteSource future(final Future<? extends Binary> binary) {
		// future blocks until data are there
		return new ByteSource() {
			@Nonnull
			private Binary force() throws IOException {
				try {
					// get() blocks on every call to openStream or size. A null result fails with
					// NullPointerException.
					return Objects.requireNonNull(binary.get(), "future binary returned null");
				} catch (final InterruptedException e) {
					// The interrupt flag is restored before the interruption is reported as an
					// IOException.
					Thread.currentThread().interrupt();
					throw new IOException("interrupted while getting future binary");
				} catch (final ExecutionException e) {
					final Throwable cause = e.getCause();
					// An IOException cause is rethrown as is. Any other cause, including runtime
					// exceptions, is wrapped in a new IOException.
					Throwables.propagateIfInstanceOf(cause, IOException.class);
					throw new IOException("creation of binary failed", cause);
				}
			}

			@Override
			public InputStream openStream() throws IOException {
				return force().toByteSource().openStream();
			}

			@Override
			public long size() throws IOException {
				return force().getSize();
			}
		};
	}

	@Nonnull
	public static <K, B extends Binary> Weigher<K, B> weighter() {
		// The single shared weigher accepts any key and any Binary value, so the unchecked cast
		// only narrows the generic types.
		@SuppressWarnings("unchecked")
		final Weigher<K, B> weigher = (Weigher<K, B>) WEIGHTER;
		return weigher;
	}

	@Nonnull
	public static Binary capture(final int memoryThresholdBytes, final Consu<OutputStream> provider) {
		// The second argument makes Guava delete the backing temp file when the stream is
		// finalized. Output above the threshold is moved from memory to a file in the system temp
		// directory.
		try (final FileBackedOutputStream os = new FileBackedOutputStream(memoryThresholdBytes, true)) {
			provider.accept(os);
			// Closed before the byte source is taken, so the returned binary sees all written
			// bytes.
			AutoCloseables.closeManuallyIO(os);
			return wrap(os.asByteSource());
		} catch (final IOException e) {
			throw Throwables.propagate(e);
		}
	}

	@Nonnull
	public static Binary captureDirect(final boolean trimToSize, final Consu<OutputStream> provider) {
		try (final WritableByteBuffer os = new WritableByteBuffer(true)) {
			provider.accept(os);
			AutoCloseables.closeManuallyUnchecked(os);
			final ByteBuffer buf = os.getBuffer();
			// Trimming copies into a buffer of the exact written size. Otherwise the stream's own
			// buffer is wrapped as is.
			return wrap(trimToSize ? BufferUtil.clone(buf) : buf);
		}
	}

	@Nonnull
	public static Binary read(final int memoryThresholdBytes, final DataSource data) throws IOException {
		try (final InputStream in = data.getInputStream()) {
			return read(memoryThresholdBytes, in);
		} catch (final IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Read the stream to a binary.
	 *
	 * @param memoryThresholdBytes The memory threshold.
	 * @param in The input stream.
	 * @return The binary.
	 * @throws IOException
	 */
	@Nonnull
	public static Binary read(final int memoryThresholdBytes, final @WillNotClose InputStream in) throws IOException {
		return captureWithIOException(memoryThresholdBytes, new Consu<OutputStream>() {
			@Override
			public void accept(final OutputStream os) {
				try {
					ByteStreams.copy(in, os);
				} catch (final IOException e) {
					// Wrapped so that captureWithIOException can turn this back into the declared
					// IOException.
					uncheck(e);
				}
			}
		});
	}

	/**
	 * Read the channel into a buffer.
	 *
	 * @param in The input channel.
	 * @param estimatedSize The estimated size of the content.
	 * @return The resulting binary.
	 * @throws IOException
	 */
	@Nonnull
	public static Binary read(@WillNotClose final ReadableByteChannel in, final long estimatedSize) throws IOException {
		// A negative estimate means unknown, and one above Integer.MAX_VALUE cannot size a single
		// ByteBuffer. Both fall back to the default size.
		if (estimatedSize < 0 || estimatedSize > Integer.MAX_VALUE) {
			// default to direct with default buffer size
			return wrap(BufferUtil.toBuffer(in, true));
		} else {
			final int truncatedEstimate = (int) estimatedSize;
			return wrap(BufferUtil.toBuffer(in, BufferUtil.suggestDirect(truncatedEstimate), truncatedEstimate));
		}
	}

	/**
	 * Read the content of the file to a binary.
	 *
	 * @param source The file to read.
	 * @param estimatedSize The estimated size.
	 * @param openOptions Optional open options.
	 * @return The binary provding the content.
	 * @throws IOException
	 */
	@Nonnull
	public static Binary read(final Path source, final long estimatedSize, final OpenOption... openOptions) throws IOException {
		try (final InputStream in = Files.newInputStream(source, openOptions)) {
			// The same sizing rule as read(ReadableByteChannel, long): an estimate outside
			// 0..Integer.MAX_VALUE is ignored.
			if (estimatedSize < 0 || estimatedSize > Integer.MAX_VALUE) {
				// default to direct with default buffer size
				return wrap(BufferUtil.toBuffer(in, true));
			} else {
				final int truncatedEstimate = (int) estimatedSize;
				return wrap(BufferUtil.toBuffer(in, BufferUtil.suggestDirect(truncatedEstimate), truncatedEstimate));
			}
		}
	}
	
	public static int write(final @WillNotClose WritableByteChannel out, final Binary data) throws IOException {
		final ByteBuffer buf = data.toByteBuffer();
		// Writes the whole buffer obtained from data, not just a part of it.
		return BufferUtil.writeBuffer(out, buf);
	}

	/**
	 * Write binary to file.
	 *
	 * @param target The target path.
	 * @param data The data.
	 * @param options Optional copy options.
	 * @return The target path.
	 * @throws IOException
	 */
	@Nonnull
	public static Path write(final Path target, final Binary data, final CopyOption... options) throws IOException {
		try (final InputStream is = data.toByteSource().openBufferedStream()) {
			Files.copy(is, target, options);
		}
		return target;
	}

	/**
	 * Write data to a temporary to file.
	 *
	 * @param prefix The prefix.
	 * @param suffix The suffix.
	 * @param data The data.
	 * @param attrs Optional attributes.
	 * @return The path of the temporary file.
	 * @throws IOException
	 */
	@Nonnull
	public static Path writeToTempFile(final String prefix, final String suffix, final Binary data, final FileAttribute<?>... attrs) throws IOException {
		// createTempFile has already created the empty file, so without REPLACE_EXISTING
		// Files.copy would fail with FileAlreadyExistsException.
		return write(Files.createTempFile(TMP_DIR, prefix, suffix, attrs), data, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Encode readable to binary.
	 *
	 * @param encoder The encoder.
	 * @param data The data.
	 * @return The encoded data.
	 * @throws CharacterCodingException
	 */
	public static Binary encode(final CharsetEncoder encoder, final @WillNotClose Readable data) throws CharacterCodingException {
		return capture(ENCODE_CAPTURE_MEMORY_THRESHOLD, new Consu<OutputStream>() {
			@Override
			public void accept(final OutputStream os) {
				// Closing the writer flushes the encoder's pending output into os.
				try (final Writer w = new OutputStreamWriter(os, encoder)) {
					CharStreams.copy(data, w);
				} catch (final IOException e) {
					Throwables.propagate(e);
				}
			}
		});
	}

	/**
	 * Encode readable to binary with a strict utf-8 encoder.
	 *
	 * @param data The data.
	 * @return The encoded data.
	 * @see EncodingUtil#createStrictUTF8Encoder()
	 */
	public static Binary encodeUTF8(final Readable data) {
		try {
			return encode(EncodingUtil.createStrictUTF8Encoder(), data);
		} catch (final CharacterCodingException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Encode char sequence to binary.
	 *
	 * @param encoder The encoder.
	 * @param data The data.
	 * @return The encoded data.
	 * @throws CharacterCodingException
	 */
	public static Binary encode(final CharsetEncoder encoder, final CharSequence data) throws CharacterCodingException {
		// A CharBuffer argument is used directly and is consumed: its position ends at its limit.
		final CharBuffer in = data instanceof CharBuffer ? (CharBuffer) data : CharBuffer.wrap(data);
		return wrap(encoder.encode(in));
	}

	/**
	 * Encode char sequence to binary with a strict utf-8 encoder.
	 *
	 * @param data The data.
	 * @return The encoded data.
	 * @see EncodingUtil#createStrictUTF8Encoder()
	 */
	public static Binary encodeUTF8(final CharSequence data) {
		try {
			return encode(EncodingUtil.createStrictUTF8Encoder(), data);
		} catch (final CharacterCodingException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Decode binary to readable.
	 *
	 * @param decoder The decoder.
	 * @param data The data.
	 * @return The decoded data.
	 */
	public static Reader decode(final CharsetDecoder decoder, final Binary data) {
		final ReadableByteBuffer in = new ReadableByteBuffer(data.toByteBuffer());
		return EncodingUtil.getReader(decoder, in);
	}

	/**
	 * Decode binary to readable with a strict utf-8 decoder.
	 *
	 * @param data The data.
	 * @return The decoded data.
	 * @see EncodingUtil#createStrictUTF8Decoder()
	 */
	public static Reader decodeUTF8(final Binary data) {
		return decode(EncodingUtil.createStrictUTF8Decoder(), data);
	}

	/**
	 * Encode the data as base 64.
	 *
	 * @param data The data.
	 * @return The encoded data.
	 */
	@Nonnull
	public static String encodeToStringBase64(final Binary data) {
		return encodeToString(base64length(data), BaseEncoding.base64(), data);
	}

	/**
	 * Encode the data as base 64 URL.
	 *
	 * @param data The data.
	 * @return The encoded data.
	 */
	@Nonnull
	public static String encodeToStringBase64URL(final Binary data) {
		return encodeToString(base64length(data), BaseEncoding.base64Url(), data);
	}

	private static int base64length(final Binary data) {
		// Rounds 4n/3 up to a multiple of 4 with padding. For 10 bytes, 40 / 3 = 13, plus 3 is 16,
		// masked to 16, which is the exact Base64 length. An empty binary gives 0.
		return Ints.saturatedCast((4 * data.getSize() / 3 + 3) & ~3);
	}

	/**
	 * Encode data as string.
	 *
	 * @param estimatedLength The estimated length of the encoded data.
	 * @param encoding The encoding.
	 * @param data The data.
	 * @return The encoded data.
	 */
	@Nonnull
	public static String encodeToString(final int estimatedLength, final BaseEncoding encoding, final Binary data) {
		// A StringWriter rejects a negative initial size, so a non-positive estimate falls back to
		// the default constructor.
		final int minLength = Math.max(estimatedLength, data.getSize());
		try (final StringWriter buf = minLength > 0 ? new StringWriter(minLength) : new StringWriter()) {
			// Closing the encoding stream emits the final characters and padding, so the result is
			// read only after this block. Closing a StringWriter has no effect, so toString still
			// works.
			try (final OutputStream enc = encoding.encodingStream(buf)) {
				data.toByteSource().copyTo(enc);
				enc.flush();
			}
			return buf.toString();
		} catch (final IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Encode data to binary.
	 *
	 * @param memoryThresholdBytes The memory threshold for the encoded data.
	 * @param encoding The encoding.
	 * @param data The data.
	 * @return The encoded data.
	 */
	@Nonnull
	public static Binary encode(final int memoryThresholdBytes, final BaseEncoding encoding, final Binary data) {
		return capture(memoryThresholdBytes, new Consu<OutputStream>() {
			@Override
			public void accept(final OutputStream os) {
				try (final Writer w = new OutputStreamWriter(os, EncodingUtil.createStrictUTF8Encoder())) {
					// Order matters: closing the encoding stream writes the final partial block
					// and padding into the writer, then closing the writer flushes its UTF-8 bytes
					// into os.
					try (final OutputStream enc = encoding.encodingStream(w)) {
						data.toByteSource().copyTo(enc);
						enc.flush();
					}
				} catch (final IOException e) {
					throw Throwables.propagate(e);
				}
			}
		});
	}

	/**
	 * Decode the given string as binary.
	 *
	 * @param memoryThresholdBytes The memory threshold.
	 * @param encoding The encoding.
	 * @param base64 The encoded string.
	 * @return The decoded binary.
	 */
	@Nonnull
	public static Binary decode(final int memoryThresholdBytes, final BaseEncoding encoding, final CharSequence base64) {
		try (final Reader encoded = CharSource.wrap(base64).openBufferedStream()) {
			return decode(memoryThresholdBytes, encoding, encoded);
		} catch (final IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Decode the given binary as binary.
	 *
	 * @param memoryThresholdBytes The memory threshold.
	 * @param encoding The encoding.
	 * @param encodedData The encoded binary.
	 * @return The decoded binary.
	 */
	@Nonnull
	public static Binary decode(final int memoryThresholdBytes, final BaseEncoding encoding, final Binary encodedData) {
		return decode(memoryThresholdBytes, encoding, decodeUTF8(encodedData));
	}

	/**
	 * Decode the given reader as binary.
	 *
	 * @param memoryThresholdBytes The memory threshold.
	 * @param encoding The encoding.
	 * @param encodedData The encoded reader.
	 * @return The decoded binary.
	 */
	@Nonnull
	public static Binary decode(final int memoryThresholdBytes, final BaseEncoding encoding, final @WillClose Reader encodedData) {
		// The reader is always closed here, as @WillClose promises, even if capture throws.
		try (final Reader r = encodedData) {
			return capture(memoryThresholdBytes, new Consu<OutputStream>() {
				@Override
				public void accept(final OutputStream os) {
					try (final InputStream decoded = encoding.decodingStream(r)) {
						ByteStreams.copy(decoded, os);
					} catch (final IOException e) {
						throw Throwables.propagate(e);
					}
				}
			});
		} catch (final IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Probe content type.
	 *
	 * @param data The data.
	 * @return A content type. If unknown, this is not null.
	 */
	@Nonnull
	public static String probeContent(final Binary data) {
		try {
			// Empty data returns the default type without writing a temp file.
			if (equals(EMPTY, data)) {
				return DEFAULT_MIME_TYPE;
			}
			// write to temp file
			final Path tmp = writeToTempFile("probeContent_", ".dat", data);
			try {
				// this API does not support reading from an input stream
				// so we have to write the data to a temp file first
				final String mime = Files.probeContentType(tmp);
				// probeContentType returns null when the type is unknown.
				return mime == null ? DEFAULT_MIME_TYPE : mime;
			} finally {
				// The temp file is deleted in finally even when probing throws.
				Files.delete(tmp);
			}
		} catch (final IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Serialize the object to binary.
	 *
	 * @param direct Use a direct buffer.
	 * @param s The object to serialize.
	 * @return The serialized object.
	 */
	@Nonnull
	public static Binary serialize(final boolean direct, final Serializable s) {
		final Consu<OutputStream> serializeAndClose = serializeAndClose(s);
		// The direct path trims the buffer to the serialized size. The other path may spill to a
		// temp file above the tunable threshold.
		return direct ? captureDirect(true, serializeAndClose) : capture(SERIALIZE_MEMORY_THRESHOLD, serializeAndClose);
	}

	/**
	 * Serialize the object to binary.
	 *
	 * @param memoryThresholdBytes The memory threshold.
	 * @param s The object to serialize.
	 * @return The serialized object.
	 */
	@Nonnull
	public static Binary serialize(final int memoryThresholdBytes, final Serializable s) {
		return capture(memoryThresholdBytes, serializeAndClose(s));
	}

	@Nonnull
	private static Consu<OutputStream> serializeAndClose(final Serializable s) {
		return new Consu<OutputStream>() {
			@Override
			public void accept(final OutputStream os) {
				try {
					serializeAndClose(os, s);
				} catch (final IOException e) {
					throw Throwables.propagate(e);
				}
			}
		};
	}

	@Nonnull
	private static <O extends OutputStream> O serializeAndClose(final @WillClose O os, final Serializable s) throws IOException {
		// The outer finally closes os even when the ObjectOutputStream constructor throws while
		// writing its stream header. On success os is closed a second time through the
		// ObjectOutputStream.
		try {
			try (final ObjectOutputStream encoder = new ObjectOutputStream(os)) {
				encoder.writeObject(s);
				encoder.flush();
			}
		} finally {
			os.close();
		}
		return os;
	}
	
	/**
	 * Deserialize the object from the binary.
	 *
	 * @param b The binary.
	 * @return The serializable.
	 */
	@Nonnull
	@SuppressWarnings("unchecked")
	public static <S extends Serializable> S deserialize(final Binary b) {
		try {
			try (final InputStream in = b.toByteSource().openBufferedStream()) {
				try (final ObjectInputStream decoder = new ObjectInputStream(in)) {
					// Unchecked cast: because of erasure, a wrong type shows up as
					// ClassCastException at the caller's assignment, not here.
					return (S) decoder.readObject();
				}
			}
		} catch (final IOException | ClassNotFoundException e) {
			throw Throwables.propagate(e);
		}
	}

	@Nonnull
	public static KeyStore loadAsKeyStore(final @Nullable String type, final @Nullable String password, final Binary b) {
		try {
			try (final InputStream in = b.toByteSource().openBufferedStream()) {
				final KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
				// A null password loads the store without an integrity check. A null type selects
				// KeyStore.getDefaultType().
				keyStore.load(in, password == null ? null : password.toCharArray());

				return keyStore;
			}
		} catch (final IOException | GeneralSecurityException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Check if the given binary starts with the given prefix.
	 *
	 * @param b The binary to check.
	 * @param start The prefix to mandatory appear.
	 * @return The original binary if it starts with the given prefix.
	 * Otherwise a new binary containing the prefix followed by the original binary.
	 * If the binary is empty, the prefix is returned.
	 */
	@Nonnull
	public static Binary ensureStartsWith(final Binary b, final Binary start) {
		// simplest cases
		final int bSize = b.getSize();
		final int startSize = start.getSize();
		// An empty b returns the start instance itself rather than a new binary.
		if (bSize == 0) {
			return start;
		} else if (startSize == 0) {
			return b;
		}

		final ByteBuffer data = b.toByteBuffer();
		final ByteBuffer prefix = start.toByteBuffer();

		// The size check comes first because setting a limit beyond the data's capacity would
		// throw. The prefix is compared against a duplicate whose limit is cut to the prefix
		// length, leaving the original buffers' limits untouched. For b = 01 02 03, a start of 01
		// 02 returns b, and a start of 09 returns 09 01 02 03.
		final boolean ok = bSize >= startSize && prefix.duplicate().equals(data.duplicate().limit(prefix.limit()));
		if (ok) {
			return b;
		}

		// clone
		final ByteBuffer result = ByteBuffer.allocate(Ints.checkedCast((startSize + bSize)));
		result
			.put(prefix) // copy prefix
			.put(data) // copy data
			.flip(); // rewind
		return wrap(result);
	}
	
	/**
	 * Ensure the binary starts with the UTF-8 BOM.
	 * @param b The binary.
	 * @return {@code b} prefixed with UTF-8 BOM, if not already containing it.
	 */
	@Nonnull
	public static Binary ensureStartsWithUTF8BOM(final Binary b) {
		return ensureStartsWith(b, UTF8_BOM);
	}

	/**
	 * Remove the UTF-8 BOM from the binary, if it exists.
	 * @param b The binary.
	 * @return {@code b} without UTF-8 BOM.
	 */
	@Nonnull
	public static Binary removeUTF8BOM(final Binary b) {
		// Simplest case.
		if (b.getSize() < UTF8_BOM.getSize()) {
			return b;
		}
		final ByteBuffer data = b.toByteBuffer();
		final ByteBuffer prefix = UTF8_BOM.toByteBuffer();
		final int limit = prefix.limit();
		// The duplicates keep the limit change off data. The slice starts after the 3 BOM bytes,
		// so EF BB BF 41 becomes 41.
		final boolean prefixed = prefix.duplicate().equals(data.duplicate().limit(limit));
		if (prefixed) {
			return wrap(data.duplicate().position(limit).slice());
		} else {
			return b;
		}
	}

	/**
	 * Filter the original binary from using a filter to create a filtered binary.
	 * @param b The original binary.
	 * @param estimatedSize The estimated size of the filtered binary. Negative values are ignored.
	 * @param filterProvider The filter provider.
	 * @return The filtered binary.
	 */
	@Nonnull
	public static Binary filterFrom(final Binary b, final int estimatedSize, final Function<? super InputStream, ? extends InputStream> filterProvider) throws IOException {
		try (final InputStream is = b.toByteSource().openBufferedStream()) {
			// The provider must not return null. Closing the filter here also closes the wrapped
			// stream.
			try (final InputStream filter = Objects.requireNonNull(filterProvider.apply(is))) {
				// A negative estimate, as uncompressedGZIPsize can return, makes read fall back to
				// its default sizing.
				return read(Channels.newChannel(filter), estimatedSize);
			}
		}
	}
	
	/**
	 * Filter the original binary from using a filter to create a filtered binary.
	 * @param b The original binary.
	 * @param memoryThresholdBytes The memory threshold.
	 * @param filterProvider The filter provider.
	 * @return The filtered binary.
	 */
	@Nonnull
	public static Binary filterTo(final Binary b, final int memoryThresholdBytes, final Function<? super OutputStream, ? extends OutputStream> filterProvider) throws IOException {
		return captureWithIOException(memoryThresholdBytes, new Consu<OutputStream>() {
			@Override
			public void accept(final OutputStream os) {
				try {
					// The filter must be closed before capture finishes, so trailers such as the
					// GZIP footer are written into the captured output.
					try (final OutputStream filter = Objects.requireNonNull(filterProvider.apply(os))) {
						b.toByteSource().copyTo(filter);
						filter.flush();
					}
				} catch (final IOException e) {
					// Wrapped so that captureWithIOException can turn this back into the declared
					// IOException.
					uncheck(e);
				}
			}
		});
	}

	/**
	 * Throws {@link UncheckedExecutionException} directly.
	 * @param e The exception.
	 * @return Never. This rethrows the exception before.
	 */
	private static UncheckedExecutionException uncheck(final IOException e) {
		// Throws instead of returning so callers can write "uncheck(e)" inside a Consu.
		// captureWithIOException depends on this exact exception type.
		throw new UncheckedExecutionException(e);
	}

	/**
	 * Like {@link #capture(int, Consu)} tries to cooperate with {@code throws IOException}.
	 * This is not perfect, but workable. We get the expected execution exception with the IO exception as cause.
	 * Not pretty, but it is what it is.
	 */
	@Nonnull
	private static Binary captureWithIOException(final int memoryThresholdBytes, final Consu<OutputStream> provider) throws IOException {
		// Providers that must report an IOException wrap it via uncheck. Only that wrapper is
		// unwrapped here. IOExceptions that capture itself wraps through Throwables.propagate stay
		// unchecked.
		try {
			return capture(memoryThresholdBytes, provider);
		} catch (final UncheckedExecutionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Compress the content with GZIP.
	 * @param memoryThreshold The memory threshold.
	 * @param b The original binary.
	 * @return The compressed content.
	 */
	@Nonnull
	public static Binary compress(final int memoryThreshold, final Binary b) throws IOException {
		return filterTo(b, memoryThreshold, GZIPCompressionFilterProvider.INSTANCE);
	}
	
	private enum GZIPCompressionFilterProvider implements Function<OutputStream, GZIPOutputStream> {
		INSTANCE
		;

		@Override
		public GZIPOutputStream apply(final @Nullable OutputStream os) {
			try {
				// Constructing the stream already writes the GZIP header, hence the IOException.
				return new GZIPOutputStream(os);
			} catch (final IOException e) {
				throw Throwables.propagate(e);
			}
		}
	}

	/**
	 * Decompress the GZIPed binary.
	 * @param b The binary.
	 * @return The decompressed binary.
	 * @throws IOException
	 */
	@Nonnull
	public static Binary decompress(final Binary b) throws IOException {
		return filterFrom(b, uncompressedGZIPsize(b), GZIPDecompressionFilterProvider.INSTANCE);
	}

	/**
	 * Get the uncompressed size from the GZIP encoded data.
	 * We trust our data, so we don't have to loop until a stop condition is met.
	 * We can cheat here and us some low level stuff to read the uncompressed size from the footer.
	 * The size is stored modulo 2^32. Therefor we ignore overflows.
	 * We use some basic sanity check
	 * @param b The gzip binary.
	 * @return The uncompressed size stored in the footer.
	 */
	private static int uncompressedGZIPsize(final Binary b) {
		final ByteBuffer buf = b.toByteBuffer();
		final int size = buf.limit();
		// Don't do a full validation, as we trust our data.
		// Anyway, the factory methods called by #apply will do their validation.
		Validate.isTrue(size >= MINIMAL_GZIP_SIZE, "to small for gzip content");
		// The GZIP footer ends with the uncompressed size as a 4-byte little-endian value, stored
		// modulo 2^32. For 3 GiB of input the stored value reads back as a negative int, which
		// filterFrom and read(ReadableByteChannel, long) treat as "no estimate".
		buf.position(size - GZIP_FOOTER_UNCOMPRESSED_SIZE_OFFSET);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		return buf.getInt();
	}

	private enum GZIPDecompressionFilterProvider implements Function<InputStream, GZIPInputStream> {
		INSTANCE
		;

		@Override
		public GZIPInputStream apply(final @Nullable InputStream is) {
			try {
				// Constructing the stream reads and checks the GZIP header from is.
				return new GZIPInputStream(is);
			} catch (final IOException e) {
				throw Throwables.propagate(e);
			}
		}
	}
	
	/**
	 * Convert the binary to a (short) string.
	 * The string does not contain the underlying data.
	 * Only toString information.
	 * @param b The binary.
	 * @return A string representation of the binary.
	 */
	@Nonnull
	public static String toString(final Binary b) {
		// Identity based, with no content: two binaries with equal bytes give different strings.
		return b.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(b));
	}
	
	/**
	 * Compute the hash code of the given binary.
	 * First it tries to use a streaming hash to avoid creating the {@link ByteBuffer} of the given binary.
	 * The fallback is the hashcode of the underlying {@link ByteBuffer}.
	 * @param b The binary.
	 * @return The hashcode of the binary.
	 */
	public static int hashCode(final Binary b) {
		try {
			// The streaming murmur3 path and the ByteBuffer.hashCode fallback give different
			// values for the same bytes. The result is only stable while process succeeds.
			return b.process(Binaries.newHashCodeProcessor()).intValue();
		} catch (final IOException e) {
			return b.toByteBuffer().hashCode();
		}
	}
	
	@Nonnull
	private static ByteProcessor<Integer> newHashCodeProcessor() {
		return 
			new ByteProcessor<Integer>() {
				private final Hasher hasher = HASHCODE_FUN.newHasher(); 
	
				@Override
				public boolean processBytes(final byte[] buf, final int off, final int len) {
					hasher.putBytes(buf, off, len);
					// Returning true keeps Guava feeding every chunk into the hasher.
					return true;
				}
	
				@Override
				public Integer getResult() {
					return hasher.hash().asInt();
				}
			}
		;
	}
	
	public static boolean equals(final @Nullable Binary a, final @Nullable Binary b) {
		if (a == b) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else {
			// ByteBuffer.equals compares only the remaining bytes of each buffer. A null only
			// equals another null.
			return a.toByteBuffer().equals(b.toByteBuffer());
		}
	}
}
