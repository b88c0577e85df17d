package ch.ipi.esv.util.io;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.logging.LogMessage;

import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillNotClose;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations on {@link ByteBuffer}s.
 * 
 */
public final class BufferUtil {

	/**
	 * A read-only and empty buffer.
	 */
	public static final ByteBuffer EMPTY = ByteBuffer.allocate(0)
			.asReadOnlyBuffer();

	/**
	 * The number of bytes send or received at once during data exchanges with a
	 * {@link ObjectOutput} or {@link ObjectInput}.
	 */
	private static final int WIRE_CHUNK_SIZE = 64 * 1024; // 65536

	/**
	 * The default threshold in bytes above which consumers should prefer direct
	 * buffers over heap buffers.
	 */
	private static final int DEFAULT_DIRECT_THRESHOLD = 512 * 1024;

	/**
	 * The suggested size in bytes above which buffers should be preferred to be
	 * allocated as direct.
	 */
	private static final int DIRECT_THRESHOLD = Tunables.getInteger(
			BufferUtil.class, "suggest_direct_threshold",
			DEFAULT_DIRECT_THRESHOLD);

	private static final Logger LOG = LoggerFactory
			.getLogger(BufferUtil.class);

	static {
		// Heap and direct limits are logged only when the direct maximum could be determined, i.e.
		// is above zero.
		long max = getMaxDirectMemory();
		if (max > 0) {
			LOG.debug("maximum heap size of this VM: {} bytes",
					ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()
							.getMax());
			LOG.debug( "maximum direct memory allocatable in this VM: {} bytes", max );
		}
	}

	/**
	 * No instances.
	 */
	private BufferUtil() {
		// no instance
	}

	/**
	 * Returns the maximum direct memory as reported by {@code sun.misc.VM},
	 * or <tt>-1</tt> if it cannot be determined.
	 */
	public static long getMaxDirectMemory() {
		// The class is looked up by reflection; any failure to find or call it yields -1 instead
		// of an error.
		try {
			Class<?> sunVM = Class.forName("sun.misc.VM");
			Method maxDirectMemory = sunVM.getMethod("maxDirectMemory");
			// maxDirectMemory is static, so it is invoked without a target object.
			return (Long) maxDirectMemory.invoke((Object[]) null);
		} catch (SecurityException | IllegalArgumentException
				| ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			return -1;
		}
	}

	/**
	 * Returns {@code true} if the suggested buffer size lays above a predefined
	 * configurable threshold in favor of {@link ByteBuffer#allocateDirect(int)}
	 * s.
	 * 
	 * @param size
	 *            the predicted size the buffer will be consuming, use
	 *            <tt>0</tt> to specify no suggestion
	 */
	public static boolean suggestDirect(int size) {
		// With the default threshold of 512 * 1024 = 524288 bytes, a size of 0 ("no suggestion")
		// gives false.
		return size >= DIRECT_THRESHOLD;
	}

	/**
	 * Equivalent to {@link ByteBuffer#allocateDirect(int)} but performs a
	 * garbage collection to obtain more free direct memory if possible. In case
	 * of an {@link OutOfMemoryError} this method runs the garbage collector and
	 * tries a second allocation <b>before</b> passing on the error.
	 */
	public static @Nonnull ByteBuffer allocateDirect(int size) {
		// Only the first OutOfMemoryError is logged and swallowed; if the allocation after the
		// collection fails too, the error reaches the caller.
		try {
			return ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
			LogMessage.ID_3005.warn(LOG);
		}

		/* FIXME: refactor to extra Garbage Collector helper */
		MemoryMXBean mx = ManagementFactory.getMemoryMXBean();
		// A collection can release the native memory held by unreachable direct buffers.
		mx.gc();

		return ByteBuffer.allocateDirect(size);
	}

	/**
	 * Makes an exact copy of the given {@code input} buffer and (eventually)
	 * reinterprets it as writable buffer.
	 * 
	 * @param input
	 *            the buffer to copy
	 * 
	 * @return a new buffer with the same elements and positions as the original
	 *         one
	 */
	public static @Nonnull ByteBuffer clone(ByteBuffer input) {
		// The copy covers the bytes up to the limit, not up to the capacity, so the result's
		// capacity equals the input's limit.
		final int size = input.limit();
		final ByteBuffer output = input.isDirect() ? allocateDirect(size)
				: ByteBuffer.allocate(size);

		final ByteBuffer in = input.duplicate();
		// Rewinding the duplicate copies the bytes before the position as well; position 3 and
		// limit 10 give a 10-byte copy with position 3.
		in.rewind();

		output.put(in);
		output.position(input.position());
		return output;
	}

	/**
	 * Makes a writable copy of the given {@code data} buffer if needed.
	 * 
	 * @param data
	 *            any byte buffer or {@code null}
	 * 
	 * @return either a writable and identical {@code data} buffer, a writable
	 *         newly cloned buffer or {@code null}
	 */
	public static @CheckForNull ByteBuffer ensureWritable(
			@Nullable ByteBuffer data) {
		// A writable buffer is returned as the same instance, so changes to the result also reach
		// the caller's buffer.
		if (data != null && data.isReadOnly()) {
			return clone(data);
		}
		return data;
	}
	
	/**
	 * Returns a writable buffer with position set to zero by either 
	 * modifying the given {@code data} buffer or cloning it.
	 * If the given buffer is {@code null} {@code null} is returned.
	 * 
	 * @param data
	 *            any byte buffer or {@code null}
	 * 
	 * @return either a writable and identical {@code data} buffer, a writable
	 *         newly cloned buffer or {@code null}
	 */
	public static @CheckForNull ByteBuffer rewindedWritable(
			@Nullable ByteBuffer data) {
		ByteBuffer writable = ensureWritable(data);
		if ( writable != null )
		{
			// When no clone was needed this rewinds the caller's own buffer.
			writable.rewind();
		}
		return writable;

	}

	// -------------------------------------------------------------------------

	/**
	 * Obtains a {@link ByteSource} view of a {@link ByteBuffer}.
	 * 
	 * @param buffer
	 *            the buffer supposed to back the byte source
	 * 
	 * @return a non-null stream of the given buffer
	 */
	public static ByteSource asByteSource(ByteBuffer buffer) {
		return BufferByteSource.wrap(buffer);
	}

	/**
	 * Like {@link ByteBuffer#get(byte[], int, int)} but operating on a given
	 * and possible {@code null} destination array. If the given array is not
	 * {@code null} then the destination array will be modified and returned,
	 * otherwise a new array with optional padding is allocated and returned.
	 * 
	 * @param src
	 *            the source buffer
	 * @param srcPos
	 *            the position in the source buffer at which to start
	 * 
	 * @param dest
	 *            the destination array to write into or {@code null} to create
	 *            a new array
	 * 
	 * @param destPos
	 *            the position in the array at which to start writing, must be
	 *            zero or a positive value if {@code dest} is {@code null};
	 *            otherwise must equal or leser the length of the {@code dest}
	 *            array
	 * 
	 * @param length
	 *            the count of bytes to write into the destination array or if
	 *            {@code dest} is {@code null} the total count of bytes allotted
	 *            in the resulting new array including {@code destPos}s offset
	 *            bytes
	 * 
	 * @return the destination array (unless {@code dest} is {@code null})
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code length} is larger than the number of bytes left
	 *             behind {@code srcPos} (inclusive) or if {@code destPos} is
	 *             out of bounds
	 */
	@Nonnull
	public static byte[] copyToArray(@Nonnull ByteBuffer src,
			@Nonnegative int srcPos, @Nullable byte[] dest,
			@Nonnegative int destPos, @Nonnegative int length) {
		Validate.notNull(src, "source may not be null");
		Validate.isTrue(length >= 0, "length may not be negative");

		// Works on a duplicate so the position of src is unchanged; Buffer.position throws
		// IllegalArgumentException if srcPos is beyond the limit.
		final ByteBuffer in = src.duplicate();
		in.position(srcPos);

		if (in.remaining() < length) {
			throw new IndexOutOfBoundsException("source is too small");
		}

		// A new array has destPos + length bytes, and its first destPos bytes stay zero.
		byte[] result = dest == null ? new byte[destPos + length] : dest;
		in.get(result, destPos, length);
		return result;
	}

	// INPUT
	// -------------------------------------------------------------------------

	/**
	 * Equivalent to {@link #asByteBuffer(File, boolean, MapMode)} with the read
	 * only map mode.
	 */
	public static @Nonnull ByteBuffer asByteBuffer(File source, boolean memoryMapped) throws IOException {
		// Only the address-space error falls back to a heap copy; any other IOException is
		// rethrown.
		if (memoryMapped) {
			try {
				return asMappedByteBuffer(source, MapMode.READ_ONLY );
			} catch (IOException e) {
				if (isAddressSpaceExhaustedException(e)) {
					LogMessage.ID_0.infoWithThrowable(e, LOG, "returning heap buffer instead of memory mapped buffer");
					return asHeapByteBuffer(source);
				} else {
					throw e;
				}
			}
		} 
		return asHeapByteBuffer(source);
	}
	
	public static @Nonnull MappedByteBuffer asMappedByteBuffer(File source, MapMode mode) throws IOException {
		// The length is read before mapping, so later growth of the file is not part of the
		// buffer.
		long length = source.length();

		// The file is opened read-only only for READ_ONLY; other modes need "rw". The mapping
		// stays valid after the file and channel are closed.
		try (RandomAccessFile in = new RandomAccessFile(source, MapMode.READ_ONLY.equals( mode ) ? "r" : "rw" )) {
			try(FileChannel channel = in.getChannel()){
				MappedByteBuffer buffer = mapChannel(channel, mode, 0, length );
				// Asks the platform to page the mapped contents into memory now.
				buffer.load();
				return buffer;				
			}
		}
	}

	public static boolean freeDirectBuffer(Buffer buffer) {
		if (buffer.isDirect()) {
			try {
				// Returns false when the buffer is not direct or no accessible cleaner or clean
				// method exists. After true the buffer's native memory is released, so neither it
				// nor any view of it may be used again.
				Method getCleaner = MethodUtils.getAccessibleMethod(buffer.getClass(), "cleaner");
				if ( getCleaner == null )
				{
					return false;
				}
				Object cleaner = getCleaner.invoke(buffer);
				Method clean = MethodUtils.getAccessibleMethod(cleaner.getClass(), "clean");
				if ( clean == null )
				{
					return false;
				}
				clean.invoke(cleaner);
				return true;				
			} catch (IllegalAccessException e) {
				throw new RuntimeException("illegal access in freeDirectBuffer", e);
			} catch (InvocationTargetException e) {
				// The exception thrown by the reflective call itself is passed on as the cause.
				throw new RuntimeException("freeDirectBuffer failed", e.getCause());
			}
		}
		return false;
	}

	private static MappedByteBuffer mapChannel(@WillNotClose FileChannel channel, MapMode mode, long startPosition,
			long length) throws IOException {
		try {
			return channel.map(mode, startPosition, length);
		} catch (IOException e) {
			// Only the address-space error is retried, once, after a collection that may release
			// unreachable mappings. If the collection request fails, the original mapping error is
			// thrown; if the second map fails, its error propagates.
			if (isAddressSpaceExhaustedException(e)) {
				LogMessage.ID_3006.errorWithThrowable(e, LOG);
				try {
					MemoryMXBean mx = ManagementFactory.getMemoryMXBean();
					mx.gc();
				} catch (Exception egc) {
					throw e;
				}
				return channel.map(mode, startPosition, length);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns a byte buffer backed by the specified file contents. While the
	 * content of the returned byte buffers and the file coincide, the
	 * <b>length</b> of the file may differ after the method returns.
	 * 
	 * @return a non-null buffer
	 * @param memoryMapped
	 *            if {@code true} a memory mapped buffer with the given
	 *            {@code mapMode} is returned, otherwise the file contents are
	 *            read into a newly allocated heap buffer [this is very memory
	 *            intensive].
	 * @throws IOException
	 *             if the data cannot be read from source or the platform does
	 *             not support memory mapping and <tt>memoryMapped</tt> was
	 *             {@code true}
	 */
	public static @Nonnull ByteBuffer asByteBuffer(File source, boolean memoryMapped, MapMode mapMode) throws IOException {
		if (memoryMapped) {
			try {
				return asMappedByteBuffer(source, mapMode);
			} catch (IOException e) {
				if (isAddressSpaceExhaustedException(e)) {
					return asHeapByteBuffer(source);
				} else {
					throw e;
				}
			}
		} else {
			return asHeapByteBuffer(source);
		}
	}

	/**
	 * An exception without a message never matches, because equalsIgnoreCase(null) is false.
	 */
	private static boolean isAddressSpaceExhaustedException(IOException e) {
		// posix wording
		return "Cannot allocate memory".equalsIgnoreCase( e.getMessage());
	}

	private static ByteBuffer asHeapByteBuffer(File source) throws IOException {
		try(FileInputStream fis = new FileInputStream(source)){
			try(FileChannel channel = fis.getChannel()){
				/* this might be a problem on 32bit archs because one buffer can
				 * have only 2^31-1 bytes (a signed int as limit).
				 */
				ByteBuffer buffer = ByteBuffer.allocate((int) (source.length())); 
				
				// A read may return fewer bytes than requested, so the loop repeats; -1 stops it
				// early if the file shrank after its length was taken.
				do {
					if (channel.read(buffer) == -1) {
						break;
					}
				} while (buffer.hasRemaining());
				
				// After the flip the limit equals the bytes actually read; bytes added to the file
				// after allocation are ignored.
				buffer.flip();
				return buffer;
			}
		}
	}

	/**
	 * Allocates and populates a ByteBuffer from the given input.
	 * 
	 * @param in
	 *            the stream to drain
	 * @param direct
	 *            {@code true} to allocate a direct buffer (frequently non-
	 *            heap), {@code false} otherwise
	 * 
	 * @throws IOException
	 *             if the data cannot be read from source
	 */
	public static @Nonnull ByteBuffer toBuffer(@WillNotClose InputStream in,
			boolean direct) throws IOException {
		return toBuffer(Channels.newChannel(in), direct);
	}

	/**
	 * @param in
	 *            the stream to drain
	 * 
	 * @param estimatedSize
	 *            the predicted size this byte buffer will be consuming
	 * 
	 * @throws IOException
	 *             if the data cannot be read from source
	 */
	public static @Nonnull ByteBuffer toBuffer(@WillNotClose InputStream in,
			int estimatedSize) throws IOException {
		return toBuffer(Channels.newChannel(in), suggestDirect(estimatedSize),
				estimatedSize);
	}

	/**
	 * @param in
	 *            the stream to drain
	 * @param direct
	 *            {@code true} to allocate a direct buffer (frequently non-
	 *            heap), {@code false} otherwise
	 * @param estimatedSize
	 *            the predicted size this byte buffer will be consuming
	 * 
	 * @throws IOException
	 *             if the data cannot be read from source
	 */
	public static @Nonnull ByteBuffer toBuffer(@WillNotClose InputStream in,
			boolean direct, int estimatedSize) throws IOException {
		return toBuffer(Channels.newChannel(in), direct, estimatedSize);
	}

	/**
	 * Allocates and populates a {@link ByteBuffer} from the given
	 * {@link ReadableByteChannel}.
	 * 
	 * @param in
	 *            the channel to drain
	 * @param direct
	 *            {@code true} to allocate a direct buffer (frequently non-
	 *            heap), {@code false} otherwise
	 * 
	 * @throws IOException
	 *             if the data cannot be read from source
	 */
	public static @Nonnull ByteBuffer toBuffer(
			@WillNotClose ReadableByteChannel in, boolean direct)
			throws IOException {
		return toBuffer(in, direct, 0);
	}

	/**
	 * Allocates and populates a {@link ByteBuffer} from the given
	 * {@link ReadableByteChannel}.
	 * 
	 * @param in
	 *            the channel to drain
	 * 
	 * @param direct
	 *            {@code true} to allocate a direct buffer (frequently non-
	 *            heap), {@code false} otherwise
	 * 
	 * @param estimatedSize
	 *            the predicted size this byte buffer will be consuming, use
	 *            <tt>0</tt> to specify no suggestion
	 * 
	 * @throws IOException
	 *             if the data cannot be read from source
	 */
	public static @Nonnull ByteBuffer toBuffer(
			@WillNotClose ReadableByteChannel in, boolean direct,
			@Nonnegative int estimatedSize) throws IOException {
		// An estimate of zero or less selects the constructor without a size hint.
		try (WritableByteBuffer tmp = estimatedSize > 0 ? new WritableByteBuffer(
				direct, estimatedSize) : new WritableByteBuffer(direct)) {
			copy(in, tmp);
			return tmp.getBuffer();
		}
	}

	/**
	 * Copies data from the <tt>in</tt> channel to the
	 * <tt>WritableByteBuffer</tt>.
	 * 
	 * @param in
	 *            a readable channel
	 * 
	 * @param out
	 *            a writable byte buffer
	 * 
	 * @throws IOException
	 *             if data cannot be read or written
	 */
	public static void copy(@WillNotClose ReadableByteChannel in,
			@WillNotClose WritableByteBuffer out) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4096);

		while (in.read(buf) != -1) {
			buf.flip();

			// A write may take only part of the chunk, so it repeats until the chunk is used up.
			do {
				out.write(buf);
			} while (buf.hasRemaining());

			buf.rewind();
		}
	}

	// OUTPUT
	// -------------------------------------------------------------------------

	/**
	 * Saves the contents of a buffer to a file (overwiting
	 * existing file).
	 * 
	 * @param contents
	 *            the bytes to write
	 * @return bytes written to file
	 * @throws IOException
	 */
	public static int writeBytesToFile( 
			File filename,
			@Nullable ByteBuffer contents  ) throws IOException {
		// FileOutputStream truncates an existing file; null contents still leave an empty file and
		// return 0.
		try(FileOutputStream fos = new FileOutputStream( filename );
			FileChannel out = fos.getChannel())
		{
			return (contents == null) ? 0 : writeBuffer( out, contents );
		}

	}

	/**
	 * Writes given buffer content to given output channel.
	 * 
	 * @param data
	 *            the bytes to write
	 * @return bytes written to the channel
	 * @throws IOException
	 */
	public static int writeBuffer( 
			@WillNotClose WritableByteChannel out, 
			ByteBuffer data ) throws IOException {
		int written = 0;
		// A channel write may write fewer bytes than remain, so it loops; afterwards data's
		// position equals its limit.
		while ( data.hasRemaining() ) {
			written += out.write( data );
		}
		return written;
	}

	/**
	 * Writes the given buffer into the output stream. <b>Note</b> that this
	 * method does not close the output stream.
	 * 
	 * @param out
	 *            the downstream
	 * @param data
	 *            the input buffer
	 * 
	 * @throws IOException
	 *             if something was wrong
	 * @see #readExternal(ObjectInput)
	 */
	public static void writeExternal(@WillNotClose ObjectOutput out,
			@Nullable ByteBuffer data) throws IOException {
		if (data == null) {
			// -1 marks null; readExternal returns null for any negative size.
			out.writeInt(-1);
			return;
		}

		// be sure we only read the available chunk
		ByteBuffer d = data.duplicate();
		int size = d.remaining();

		// Layout: int size, int chunk count, boolean direct, then size bytes in chunks of 65536.
		// Example: 150000 bytes give 2 full chunks (131072) and one of 18928, so numChunks is 3.
		int numFullChunks = size / WIRE_CHUNK_SIZE;
		int numChunks = size % WIRE_CHUNK_SIZE != 0 ? numFullChunks + 1
				: numFullChunks;

		out.writeInt(size);
		out.writeInt(numChunks);
		out.writeBoolean(d.isDirect());

		byte[] chunkBuffer = new byte[WIRE_CHUNK_SIZE];

		for (int i = 0; i < numFullChunks; i++) {
			d.get(chunkBuffer);
			out.write(chunkBuffer);
		}

		if (size > 0) {
			int r = d.remaining();
			if (r > 0) {
				d.get(chunkBuffer, 0, r);
				out.write(chunkBuffer, 0, r);
			}
		}
	}

	/**
	 * Reads an external buffer and constructs a new byte buffer from the input
	 * stream.
	 * 
	 * @param in
	 *            a non-null stream containing externalized buffer data
	 * 
	 * @return a freshly allocated buffer containing the data
	 * 
	 * @throws IOException
	 *             iff something goes wrong
	 * @see {@link #writeExternal(ObjectOutput, ByteBuffer)}
	 */
	public static @CheckForNull ByteBuffer readExternal(@WillNotClose ObjectInput in)
			throws IOException {

		int size = in.readInt();
		if (size < 0) {
			return null;
		}

		int numChunks = in.readInt();
		// The last chunk is read through the remaining capacity, which covers both a partial and a
		// full last chunk: 131072 bytes give 2 chunks, one read as full and the remaining 65536
		// read as the last.
		int numFullChunks = Math.max(0, numChunks - 1);

		boolean direct = in.readBoolean();

		// The direct flag written by writeExternal restores the same kind of buffer.
		ByteBuffer buf = direct ? allocateDirect(size) : ByteBuffer
				.allocate(size);
		byte[] chunkBuffer = new byte[WIRE_CHUNK_SIZE];

		for (int i = 0; i < numFullChunks; i++) {
			buf.put(readChunk(in, chunkBuffer, WIRE_CHUNK_SIZE), 0,
					WIRE_CHUNK_SIZE);
		}

		if (size > 0) {
			int r = buf.remaining();
			if (r > 0) {
				buf.put(readChunk(in, chunkBuffer, r), 0, r);
			}
		}
		
		// Leaves position 0 and limit size, ready for reading.
		buf.flip();

		return buf;
	}

	private static byte[] readChunk(
			@WillNotClose ObjectInput in,
			byte[] chunkBuffer,
			int count) throws IOException {
		// readFully blocks until count bytes arrive, or throws EOFException if the stream ends
		// first.
		in.readFully(chunkBuffer, 0, count);
		return chunkBuffer;
	}

	public static void visitSlices(File source, long sliceSize, SliceVisitor visitor)
			throws IOException {

		try (RandomAccessFile raf = new RandomAccessFile(source, "r")) {
			long size = raf.length();

			try(FileChannel in = raf.getChannel()){
				ByteBuffer buf;
				// sliceSize must be positive, since pos never advances with 0. Example: size 10
				// and sliceSize 4 give slices at 0, 4 and 8 with lengths 4, 4 and 2; an empty file
				// is never visited.
				for (long pos = 0; pos < size; pos += sliceSize) {
					long count = ((pos + sliceSize) > size) ? (size - pos)
							: sliceSize;
					buf = mapChannel(in, MapMode.READ_ONLY, pos, count);
					visitor.visitSlice(source, pos, false, buf);
				}
			}
		}
	}

	public static interface SliceVisitor {

		void visitSlice( File source, long sliceNumber, boolean endOfSlices, ByteBuffer buffer );
	}

}
