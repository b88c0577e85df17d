/*
 * Wraps binary data in a content encoding (identity, gzip, LZ4, Snappy or framed Snappy) and
 * converts data between encodings, using one coder per HttpEncoding held in a shared map. Encoding
 * runs through AbstractCoder.doForward. It returns data already in the target encoding unchanged,
 * decodes data in another encoding through that encoding's reverse coder, and then streams the
 * result through the subclass's output filter. An Encoded value decodes lazily: each content
 * accessor calls getDecoded, which reads a weakly keyed cache whose loader calls decode, and
 * decode converts to identity and unwraps. The memory threshold used for stream filtering comes
 * from a per-thread Integer binding when present, otherwise from a tunable. Encoded equality and
 * hashing work on decoded content, so the encoding an Encoded uses does not affect its equality.
 */
package ch.ipi.esv.util.blob.encoded;

import ch.ipi.esv.util.blob.Binaries;
import ch.ipi.esv.util.blob.Binary;
import ch.ipi.esv.util.blob.DigestUtil;
import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.annotation.Framework;
import ch.ipi.esv.util.type.annotation.FrameworkConvention;
import ch.ipi.esv.util.type.collection.IPICaches;
import ch.ipi.esv.util.type.collection.ThreadBindings;

import com.google.common.base.Converter;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;
import org.xerial.snappy.SnappyFramedInputStream;
import org.xerial.snappy.SnappyFramedOutputStream;
import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

/**
 * Utilities for working with encoded binary data.
 */
public class Encoders {

    /**
     * The thread binding for the memory treshold.
     *
     */
    public static final String MEMORY_THRESHOLD_KEY = "*memory-threshold*";

    // ----- logging -----------------------------------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(Encoders.class);

    /**
     * Debug logging of each encode and decode in AbstractCoder happens only when this tunable is
     * set; it defaults to false.
     */
    private static final boolean VERBOSE = Tunables.getVerbose(Encoders.class, false);
    // ----- configuration -----------------------------------------------------------------------------------------

    private static final int DEFAULT_MEMORY_THRESHOLD = 4 * 1024 * 1024;

    /**
     * The size threshold under which binary data should be kept in memory.
     */
    private static final int MEMORY_THRESHOLD = Tunables.getInteger(Encoders.class, "memory_threshold",
                                                                    DEFAULT_MEMORY_THRESHOLD);
    /**
     * Cache for decoded data.
     */
    private static final LoadingCache<EncodedBinary, Binary> DECODED_CACHE = IPICaches.builder().weakKeys()
                                                                                      .build(
                                                                                              new CacheLoader<EncodedBinary, Binary>() {
                                                                                                  // On a miss the value comes from the static
                                                                                                  // decode(Binary), so the cache holds the plain
                                                                                                  // decoded content for each Encoded key.
                                                                                                  @Override
                                                                                                  public Binary load(
                                                                                                          EncodedBinary encoded)
                                                                                                          throws Exception {
                                                                                                      // Coders report IO failures as RuntimeException,
                                                                                                      // which a Guava LoadingCache hands back wrapped in
                                                                                                      // UncheckedExecutionException, not in the
                                                                                                      // ExecutionException that getDecoded catches.
                                                                                                      return decode(
                                                                                                              encoded);
                                                                                                  }
                                                                                              });
    /**
     * Map of coders for each encoding.
     */
    private static final Map<? extends Encoding, Converter<Binary, EncodedBinary>> CODERS;

    static {
        // An EnumMap keyed by HttpEncoding: looking up null or an Encoding of any other type finds
        // nothing, so findCoder rejects it with IllegalArgumentException.
        EnumMap<HttpEncoding, Converter<Binary, EncodedBinary>> coders = Maps.newEnumMap(HttpEncoding.class);
        // Each coder is a single shared instance that keeps only its encoding, so one instance
        // serves all threads.
        coders.put(HttpEncoding.ID, new IdentityCoder());
        coders.put(HttpEncoding.GZ, new GZipCoder());
        coders.put(HttpEncoding.LZ4, new LZ4Coder());
        coders.put(HttpEncoding.SNAPPY, new SnappyCoder());
        coders.put(HttpEncoding.SNAPPY_FRAMED, new SnappyFramedCoder());

        // Wrapped in a synchronized view; after this block the map is only read, by findCoder.
        CODERS = Collections.synchronizedMap(coders);
    }

    /**
     * Private.
     */
    private Encoders() {
        // noop
    }

    /**
     * Implementation of <em>encoded binaries</em>.
     */
    public static class Encoded
            implements EncodedBinary {

        /**
         * The empty encoded file.
         */
        public static final Encoded EMPTY = Encoded.of(HttpEncoding.ID, Binaries.empty(), 0);
        private static final long serialVersionUID = 871877229246L;
        /**
         * Constant to flag that the hash code was not yet cached.
         */
        private static final int NOT_YET_CACHED = 0x1;
        /**
         * The encoding and the encoded data form the serialized state; the two transient caches
         * below are rebuilt lazily after deserialization.
         */
        private final Encoding encoding;
        private final Binary encoded;
        /**
         * The cache for {@link Object#hashCode()}.
         */
        private transient volatile int cachedHashCode = NOT_YET_CACHED;
        /**
         * Cached uncompressed size.
         */
        private transient volatile int unencodedSize = UNENCODED_SIZE_UNKNOWN;

        /**
         * Create a new encoded binary data.
         *
         * @param encoding The encoding applied to {@code encoded}.
         * @param encoded The encoded data.
         * @param unencodedSize The optional unencoded size. May be
         * {@value EncodedBinary#UNENCODED_SIZE_UNKNOWN}.
         */
        protected Encoded(Encoding encoding, Binary encoded, int unencodedSize) {
            // A null encoding or null data fails here with Validate.notNull's
            // NullPointerException, before any field is assigned.
            Validate.notNull(encoding);
            Validate.notNull(encoded);

            this.encoding = encoding;
            this.encoded = encoded;
            // Any negative size collapses to the unknown marker, so -5 becomes -1; zero and
            // positive sizes are kept as given, without being checked against the data.
            this.unencodedSize = (unencodedSize < 0) ? UNENCODED_SIZE_UNKNOWN : unencodedSize;
        }

        /**
         * Create a new encoded binary data from the given input. After application of this method it is guaranteed that:
         * <ul>
         * <li>the new encoded data uses encoding {@code encoding}.</li>
         * <li><code>of(encoding, encoded, unencodedSize).getEncoding().equals(encoding)</code></li>
         * <li><code>of(encoding, encoded, unencodedSize).getEncoded().equals(encoded)</code></li>
         * <li><code>of(encoding, encoded, unencodedSize).getUnencodedSize() == unencodedSize</code> or it will be
         * {@value EncodedBinary#UNENCODED_SIZE_UNKNOWN}.
         * </li>
         * </ul>
         *
         * @param encoding The encoding for {@code encoded}.
         * @param encoded The data for {@code encoding}.
         * @param unencodedSize The size of the data after decoding. May be
         * {@value EncodedBinary#UNENCODED_SIZE_UNKNOWN}.
         */
        @Nonnull
        public static Encoded of(Encoding encoding, Binary encoded, int unencodedSize) {
            // No interning or caching, so each call returns a new instance even for equal
            // arguments.
            return new Encoded(encoding, encoded, unencodedSize);
        }

        @FrameworkConvention(Framework.JAVA_SERIALIZATION)
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Default deserialization leaves transient ints at 0, which would read as a known size
            // of zero and as an already cached hash of 0, so both are reset to their markers.
            unencodedSize = UNENCODED_SIZE_UNKNOWN;
            cachedHashCode = NOT_YET_CACHED;
        }

        @Override
        public Encoding getEncoding() {
            return encoding;
        }

        @Override
        public Binary getEncoded() {
            return encoded;
        }

        @Override
        public int getUnencodedSize() {
            // Stays unknown until getDecoded runs once, because decoding records the real size in
            // this field.
            return unencodedSize;
        }

        @Nonnull
        public Binary getDecoded() {
            try {
                // The first call decodes through the shared cache; later calls reuse the cached
                // result while the cache still holds the entry.
                Binary decoded = DECODED_CACHE.get(this);
                assert this != decoded;
                // Storing the real size lets later getSize and getUnencodedSize calls answer
                // without decoding.
                unencodedSize = decoded.getSize();
                return decoded;
            } catch (ExecutionException e) {
                // Throwables.propagate rethrows a RuntimeException or Error unchanged and wraps
                // any other checked cause in a RuntimeException.
                throw Throwables.propagate(e.getCause());
            }
        }

        @Override
        public int hashCode() {
            int h = cachedHashCode;
            // The marker value 1 means the hash has not been computed; if the decoded hash is
            // really 1, it is stored as 2 so it is not taken for the marker, while every other
            // value, including 0, is stored unchanged.
            if (h == NOT_YET_CACHED) {
                // Hashes the decoded bytes, not the encoded ones, in step with equals, which also
                // compares decoded content.
                h = Binaries.hashCode(getDecoded());
                if (h == NOT_YET_CACHED) {
                    h++;
                }
                cachedHashCode = h;
            }
            return h;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj == null) {
                return false;
            } else {
                // Passes the other object to Binaries.equals as given, so it may be a plain Binary
                // or another encoded one; only this side is decoded here.
                return (obj instanceof Binary) && Binaries.equals(getDecoded(), (Binary) obj);
            }
        }

        @Override
        public String toString() {
            // Prints only the encoding and the encoded data, so calling toString never triggers
            // decoding.
            return MoreObjects.toStringHelper(this)
                              .add("encoding", encoding)
                              .add("encoded", encoded)
                              .toString();
        }

        @Override
        public int getSize() {
            int s = unencodedSize;
            // Reads the volatile field once into a local; when the size is unknown, getDecoded
            // both answers and fills the field as a side effect.
            return (s == UNENCODED_SIZE_UNKNOWN) ? getDecoded().getSize() : s;
        }

        @Override
        public ByteSource toByteSource() {
            // This and every content accessor below delegate to the decoded form, so the first
            // such call on an undecoded instance pays the decoding cost.
            return getDecoded().toByteSource();
        }

        @Override
        public ByteBuffer toByteBuffer() {
            return getDecoded().toByteBuffer();
        }

        @Override
        public ByteBuffer getCopiedContents() {
            return getDecoded().getCopiedContents();
        }

        @Override
        public byte[] toByteArray() {
            return getDecoded().toByteArray();
        }

        @Override
        public byte[] toByteArray(int srcPos, byte[] dest, int destPos, int length) {
            return getDecoded().toByteArray(srcPos, dest, destPos, length);
        }

        @Override
        public String getDigest(DigestUtil.Algorithm algorithm) {
            return getDecoded().getDigest(algorithm);
        }

        @Override
        public <T> T process(ByteProcessor<T> processor)
                throws IOException {
            return getDecoded().process(processor);
        }
    }

    // ----- public API --------------------------------------------------------------------------------------------
    /**
     * Create an empty encoded file.
     *
     * @return The empty encoded file.
     */
    @Nonnull
    public static EncodedBinary empty() {
        // A shared identity-encoded empty instance whose unencoded size is known to be 0.
        return Encoded.EMPTY;
    }

    /**
     * Determine if {@code b} is useing an encoding that is not {@link HttpEncoding#ID}.
     *
     * @param b The file.
     * @return {@code true} if {@code b} is encoded.
     */
    public static boolean isEncoded(Binary b) {
        // A plain Binary counts as identity, so only an EncodedBinary whose encoding differs from
        // ID yields true.
        return !HttpEncoding.ID.equals(getEncoding(b));
    }

    /**
     * Get an {@link Encoding} by its name. Encoding names are case insensitive.
     *
     * @param name The name.
     * @return It the name is known, the found encoding.
     */
    @Nonnull
    public static Optional<Encoding> getEncodingByName(String name) {
        // The map keys are the enum names exactly as declared, all lower case, so "GZIP" and
        // "Gzip" both find GZ; a null name throws NullPointerException and an unknown name gives
        // an absent result.
        return Optional.fromNullable(ENCODING_BY_NAME.get(name.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Same as <code>b instanceof EncodedBinary ? b.getUnencodedSize() : b.getSize()</code>, falling back to
     * <code>b.getSize()</code> if the unencoded size is unknown.
     *
     * @param b The binary data.
     * @return The unencoded size of {@code b}'s data.
     */
    public static int unencodedSize(Binary b) {
        if (b instanceof EncodedBinary) {
            EncodedBinary eb = (EncodedBinary) b;
            int unencdodedSize = eb.getUnencodedSize();
            // A known size is returned without touching the data; an unknown size falls back to
            // getSize, which for Encoded decodes the content.
            return unencdodedSize == EncodedBinary.UNENCODED_SIZE_UNKNOWN ? b.getSize() : unencdodedSize;
        } else {
            return b.getSize();
        }
    }

    /**
     * If {@code b} is an {@link EncodedBinary}, the result is the same as {@link EncodedBinary#getEncoding()}, otherwise
     * {@link HttpEncoding#ID}.
     *
     * @param b The binary data.
     * @return The encoding of {@code b} or {@link HttpEncoding#ID}.
     */
    @Nonnull
    public static Encoding getEncoding(Binary b) {
        return (b instanceof EncodedBinary) ? ((EncodedBinary) b).getEncoding() : HttpEncoding.ID;
    }

    /**
     * Return {@code b} if it is an {@link EncodedBinary}, otherwise wrap it with encoding {@link HttpEncoding#ID}.
     *
     * @param b The binary data.
     * @return The same data but encoded.
     */
    @Nonnull
    public static EncodedBinary wrap(Binary b) {
        // A plain Binary becomes an identity Encoded that records its own size; an EncodedBinary
        // in any encoding is returned as it is, not re-encoded.
        return (b instanceof EncodedBinary) ? (EncodedBinary) b : encode(HttpEncoding.ID, b);
    }

    /**
     * Encode {@code b} with encoding {@code encoding}.
     *
     * @param encoding The encoding to apply.
     * @param b The binary data.
     * @return The encoded binary data.
     * @see #isEncoded(Binary)
     */
    @Nonnull
    public static EncodedBinary encode(Encoding encoding, Binary b) {
        // A Guava Converter returns null for null input without calling the coder, so a null b
        // ends here as a NullPointerException; an unsupported encoding fails earlier, in
        // findCoder.
        return Objects.requireNonNull(findCoder(encoding).convert(b));
    }

    /**
     * Decode {@code b} if it is an {@link EncodedBinary}, or retrun {@code b} in all other cases.
     *
     * @param b The binary data.
     * @return The decoded binary data.
     * @see #isEncoded(Binary)
     * @see Encoded#getDecoded()
     */
    @Nonnull
    public static Binary decode(Binary b) {
        // Trace for a gzip Encoded: the identity coder runs the gzip coder backwards, wraps the
        // result as identity, and getEncoded unwraps it. For an identity Encoded, doForward
        // returns the same object and its inner data comes back.
        return (b instanceof EncodedBinary) ? encode(HttpEncoding.ID, b).getEncoded() : b;
    }

    // ----- helpers -----------------------------------------------------------------------------------------------
    @Nonnull
    private static Converter<Binary, EncodedBinary> findCoder(Encoding encoding) {
        Converter<Binary, EncodedBinary> coder = CODERS.get(encoding);
        if (coder == null) {
            // The message shows the encoding's toString, which for HttpEncoding is the constant
            // name, such as GZ.
            throw new IllegalArgumentException("unsupported encoding: " + encoding);
        }
        return coder;
    }

    /**
     * Base encoding client.
     */
    private abstract static class AbstractCoder
            extends Converter<Binary, EncodedBinary> {

        /**
         * The one encoding this coder produces, and the only one its doBackward accepts.
         */
        private final Encoding encoding;

        protected AbstractCoder(Encoding encoding) {
            this.encoding = encoding;
        }

        @Override
        public boolean equals(Object object) {
            // Coders compare by identity; the CODERS map holds exactly one instance per encoding.
            return this == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        protected final EncodedBinary doForward(Binary b) {
            Binary src = b;
            if (src instanceof EncodedBinary) {
                final EncodedBinary encoded = (EncodedBinary) src;
                final Encoding srcEncoding = encoded.getEncoding();
                // Data already in this encoding is returned as the same object, without copying or
                // reading its bytes, so encoding twice with one encoding gives back the first
                // result.
                if (encoding.equals(srcEncoding)) {
                    return encoded;
                } else {
                    // encodings are different, decode first
                    src = findCoder(srcEncoding).reverse().convert(encoded);
                }
            }
            assert src != null;
            if (VERBOSE) {
                LOG.debug("encode {}", encoding);
            }
            try {
                // The source size is recorded as the unencoded size, so a later getSize on the
                // result needs no decoding.
                return Encoded.of(encoding, doEncode(src), src.getSize());
            } catch (IOException e) {
                // An IOException from stream filtering is rethrown unchecked, keeping it as the
                // cause.
                throw new RuntimeException("encoding failed", e);
            }
        }

        @Override
        protected final Binary doBackward(EncodedBinary b) {
            final Encoding enc = b.getEncoding();
            // A coder decodes only its own encoding; conversion between two encodings goes through
            // doForward, which picks the source coder itself.
            if (!encoding.equals(enc)) {
                throw new IllegalArgumentException("cannot decode " + enc);
            }
            if (VERBOSE) {
                LOG.debug("decode {}", encoding);
            }
            try {
                Binary encoded = b.getEncoded();
                final int unencodedSize = b.getUnencodedSize();
                // The recorded unencoded size, or a per-coder guess when it is unknown, goes
                // through estimateDecodedSize to produce the size hint for doDecode.
                return doDecode(encoded, estimateDecodedSize(unencodedSize, encoded));
            } catch (IOException e) {
                throw new RuntimeException("decoding failed", e);
            }
        }

        protected int getMemoryThreshold() {
            // A per-thread binding under MEMORY_THRESHOLD_KEY overrides the configured value for
            // the calling thread only, and a binding of any non-Integer type is ignored. For
            // example, binding 1048576 makes this thread use 1 MiB instead of the default 4194304.
            final Object dynamic = ThreadBindings.get(MEMORY_THRESHOLD_KEY);
            if (dynamic instanceof Integer) {
                return (Integer) dynamic;
            } else {
                return MEMORY_THRESHOLD;
            }

        }

        @Nonnull
        protected Binary doEncode(Binary unencodedData)
                throws IOException {
            // Streams the data through the subclass's output filter and passes the current
            // threshold along to Binaries.filterTo.
            return Binaries.filterTo(unencodedData, getMemoryThreshold(), getEncodingFilter());
        }

        @Nonnull
        protected Function<? super OutputStream, ? extends OutputStream> getEncodingFilter() {
            // Subclasses that keep the stream-based doEncode must override this; IdentityCoder
            // overrides doEncode directly and never reaches it.
            throw new UnsupportedOperationException();
        }

        @Nonnull
        protected Binary doDecode(Binary encodedData, int estimateDecodedSize)
                throws IOException {
            // The reverse of doEncode: reads the encoded data through the subclass's input filter,
            // using the given size hint.
            return Binaries.filterFrom(encodedData, estimateDecodedSize, getDecodingFilter());
        }

        @Nonnull
        protected Function<? super InputStream, ? extends InputStream> getDecodingFilter() {
            throw new UnsupportedOperationException();
        }

        protected int estimateDecodedSize(int unencodedSize, Binary encodedData) {
            return Math.min(0, (unencodedSize == EncodedBinary.UNENCODED_SIZE_UNKNOWN)
                    ? estimateDecodedSize(encodedData)
                    : unencodedSize);
        }

        protected int estimateDecodedSize(Binary encodedData) {
            // The default guess is the encoded size itself; GZipCoder replaces it with the size
            // stored in the gzip trailer.
            return encodedData.getSize();
        }
    }

    /**
     * Used by wrap and decode; because both overrides return their argument, no stream filtering
     * or copying happens for identity.
     */
    private static class IdentityCoder
            extends AbstractCoder {

        public IdentityCoder() {
            super(HttpEncoding.ID);
        }

        @Override
        protected Binary doEncode(Binary unencodedData) {
            return unencodedData;
        }

        @Override
        protected Binary doDecode(Binary encodedData, int estimateDecodedSize) {
            return encodedData;
        }
    }

    // ----- all implementations of specific encodings go here -----------------------------------------------------
    private static class GZipCoder
            extends AbstractCoder {
        /**
         * Encoded input shorter than this many bytes is rejected before the trailer is read.
         */
        private static final int MINIMAL_GZIP_SIZE = 18;
        private static final int GZIP_FOOTER_UNCOMPRESSED_SIZE_OFFSET = 4;

        public GZipCoder() {
            super(HttpEncoding.GZ);
        }

        @Override
        protected int estimateDecodedSize(Binary encodedData) {
            // Example: with the default threshold of 4194304, a 5 MB gzip stream gets the
            // threshold as its estimate without any read, while a 1000-byte stream gets the size
            // read from its trailer.
            int threshold = getMemoryThreshold();
            return (encodedData.getSize() > threshold) ? threshold : uncompressedGZIPsize(encodedData);
        }

        private static int uncompressedGZIPsize(Binary gzipEncoded) {
            final ByteBuffer buf = gzipEncoded.toByteBuffer();
            final int size = buf.limit();
            // Validate.isTrue throws IllegalArgumentException here for input under 18 bytes.
            Validate.isTrue(size >= MINIMAL_GZIP_SIZE, "to small for gzip content");
            // The gzip trailer ends with the uncompressed length modulo 2^32, stored in
            // little-endian order; for a 100-byte input this reads bytes 96 to 99.
            buf.position(size - GZIP_FOOTER_UNCOMPRESSED_SIZE_OFFSET);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            return buf.getInt();
        }

        @Override
        protected Function<? super OutputStream, ? extends OutputStream> getEncodingFilter() {
            // Each call wraps its stream in a new GZIPOutputStream through a stateless enum
            // singleton.
            return CompressionFilterProvider.INSTANCE;
        }

        private static enum CompressionFilterProvider
                implements Function<OutputStream, OutputStream> {
            INSTANCE;

            @Override
            public OutputStream apply(@Nullable OutputStream os) {
                try {
                    // The GZIPOutputStream constructor writes the gzip header at once, so an
                    // IOException from the underlying stream surfaces here and is rethrown
                    // unchecked.
                    return new GZIPOutputStream(os);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        }

        @Override
        protected Function<? super InputStream, ? extends InputStream> getDecodingFilter() {
            return DecompressionFilterProvider.INSTANCE;
        }

        private static enum DecompressionFilterProvider
                implements Function<InputStream, InputStream> {
            INSTANCE;

            @Override
            public InputStream apply(@Nullable InputStream is) {
                try {
                    // The GZIPInputStream constructor reads and checks the header immediately, so
                    // malformed input fails here, at wrap time, with an unchecked exception.
                    return new GZIPInputStream(is);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        }
    }

    /**
     * Uses the LZ4 library's block stream format, and the stream constructors throw no checked
     * exception.
     */
    private static class LZ4Coder
            extends AbstractCoder {

        public LZ4Coder() {
            super(HttpEncoding.LZ4);
        }

        @Override
        protected Function<? super OutputStream, ? extends OutputStream> getEncodingFilter() {
            return CompressionFilterProvider.INSTANCE;
        }

        private static enum CompressionFilterProvider
                implements Function<OutputStream, OutputStream> {
            INSTANCE;

            @Override
            public OutputStream apply(@Nullable OutputStream os) {
                // Created with the library's default block settings, which decoding relies on the
                // block headers to match.
                return new LZ4BlockOutputStream(os);
            }
        }

        @Override
        protected Function<? super InputStream, ? extends InputStream> getDecodingFilter() {
            return DecompressionFilterProvider.INSTANCE;
        }

        private static enum DecompressionFilterProvider
                implements Function<InputStream, InputStream> {
            INSTANCE;

            @Override
            public InputStream apply(@Nullable InputStream is) {
                return new LZ4BlockInputStream(is);
            }
        }
    }

    /**
     * Uses snappy-java's stream format, which is separate from the framed format that
     * SnappyFramedCoder handles.
     */
    private static class SnappyCoder
            extends AbstractCoder {

        /**
         * A logger of its own, so messages from the version probe are logged under this class.
         */
        private static final Logger LOG = LoggerFactory.getLogger(SnappyCoder.class);

        public SnappyCoder() {
            super(HttpEncoding.SNAPPY);
        }

        static {
            try {
                // Runs when CODERS is built in the Encoders static block. Any RuntimeException or
                // Error from this probe is only logged at debug level, so Encoders still finishes
                // loading.
                LOG.info("snappy version: {}", Snappy.getNativeLibraryVersion());
            } catch (RuntimeException | Error e) {
                LOG.debug("snappy init failed", e);
            }
        }

        @Override
        protected Function<? super OutputStream, ? extends OutputStream> getEncodingFilter() {
            return CompressionFilterProvider.INSTANCE;
        }

        private static enum CompressionFilterProvider
                implements Function<OutputStream, OutputStream> {
            INSTANCE;

            @Override
            public OutputStream apply(@Nullable OutputStream os) {
                return new SnappyOutputStream(os);
            }
        }

        @Override
        protected Function<? super InputStream, ? extends InputStream> getDecodingFilter() {
            return DecompressionFilterProvider.INSTANCE;
        }

        private static enum DecompressionFilterProvider
                implements Function<InputStream, InputStream> {
            INSTANCE;

            @Override
            public InputStream apply(@Nullable InputStream is) {
                try {
                    // The SnappyInputStream constructor declares IOException, which is rethrown
                    // unchecked.
                    return new SnappyInputStream(is);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        }
    }

    /**
     * Uses snappy-java's framed stream format; its name lookup key is the x-snappy-framed string.
     */
    private static class SnappyFramedCoder
            extends AbstractCoder {

        public SnappyFramedCoder() {
            super(HttpEncoding.SNAPPY_FRAMED);
        }

        @Override
        protected Function<? super OutputStream, ? extends OutputStream> getEncodingFilter() {
            return CompressionFilterProvider.INSTANCE;
        }

        private static enum CompressionFilterProvider
                implements Function<OutputStream, OutputStream> {
            INSTANCE;

            @Override
            public OutputStream apply(@Nullable OutputStream os) {
                try {
                    // The framed output stream constructor declares IOException, which is rethrown
                    // unchecked like the other coders' errors.
                    return new SnappyFramedOutputStream(os);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        }

        @Override
        protected Function<? super InputStream, ? extends InputStream> getDecodingFilter() {
            return DecompressionFilterProvider.INSTANCE;
        }

        private static enum DecompressionFilterProvider
                implements Function<InputStream, InputStream> {
            INSTANCE;

            @Override
            public InputStream apply(@Nullable InputStream is) {
                try {
                    // Failures while opening the framed input stream surface at wrap time,
                    // rethrown unchecked.
                    return new SnappyFramedInputStream(is);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        }
    }

    /**
     * Assigned in the static block below; static initializers run in text order, so the map is
     * complete before Encoders finishes loading and any getEncodingByName call can run.
     */
    private static final Map<String, Encoding> ENCODING_BY_NAME;

    static {
        ImmutableMap.Builder<String, Encoding> encodingByName = ImmutableMap.builder();
        for (HttpEncoding enc : HttpEncoding.values()) {
            // ImmutableMap.Builder.build rejects duplicate keys, so two constants sharing a name
            // would make the Encoders class fail to initialize.
            encodingByName.put(enc.getName(), enc);
        }
        ENCODING_BY_NAME = encodingByName.build();
    }
}
