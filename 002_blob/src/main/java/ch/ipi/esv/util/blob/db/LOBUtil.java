package ch.ipi.esv.util.blob.db;

import ch.ipi.esv.util.blob.Binaries;
import ch.ipi.esv.util.io.BufferUtil;
import ch.ipi.esv.util.logging.LogMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utilities for Blob handling with Oracle DB.
 * <p>
 * Using native Oracle BLOBs provides some advantages, especially if temporary Blobs are used: Oracle will not drain
 * the memory if enough temp-space is available, but will swap out temporary BLOBs, enabling processing of BLOBs that
 * are larger than available heap-size.
 * </p>
 */
public class LOBUtil {


	private static final Logger LOG = LoggerFactory.getLogger(LOBUtil.class);
	/**
	 * Fallback chunk length for Blobs that are not Oracle BLOBs. The shared per-thread copy buffer
	 * is 32 pages, 32 * 4096 = 131072 bytes.
	 */
	private static final int PAGE_SIZE = 4096;


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Blob and Buffer management

	private static final ThreadLocal<ByteBuffer> COPY_BUFFER = new ThreadLocal<ByteBuffer>() {

		@Override
		protected ByteBuffer initialValue() {
			// Each thread lazily gets one direct buffer of 131072 bytes. Every copy on that thread
			// reuses it, so a copy must finish before another starts on the same thread.
			return BufferUtil.allocateDirect(32 * PAGE_SIZE);
		}

	};


	/**
	 * Requests above 131072 bytes get a fresh direct buffer on each call. Smaller requests get a
	 * slice of the thread's buffer, for example 8192 gives a buffer with capacity 8192. A request
	 * of exactly 131072 gets the shared buffer itself.
	 */
	private static ByteBuffer getCopyBuffer(int bufferSize) {
		if (bufferSize > 32 * PAGE_SIZE) {
			return BufferUtil.allocateDirect(bufferSize);
		}

		ByteBuffer buffer = COPY_BUFFER.get();
		if (bufferSize < 32 * PAGE_SIZE) {
			// Position goes back to 0 before the limit is set, so the slice starts at offset 0 and
			// spans exactly bufferSize bytes.
			buffer.rewind();
			buffer.limit(bufferSize);
			return buffer.slice();
		}

		return buffer;
	}


	/**
	 * Creates a temporary BLOB and copies the given data to the BLOB, with a minimum of temporary buffers needed.
	 *
	 * @param connection the Oracle connection from which to create the BLOB
	 * @param data the data to copy into the BLOB
	 * @return a new temporary BLOB with the given data copied into
	 * @throws FileNotFoundException
	 * @throws SQLException
	 */
	public static BLOB createTemporaryOracleBLOBFromFile(final OracleConnection connection, final File data)
			throws SQLException, FileNotFoundException {
		// Stays null if creation throws, so the handlers below only free a BLOB that exists.
		BLOB tmp = null;
		// On any failure the temporary BLOB is freed before rethrowing. On success the caller owns
		// it and must free it.
		try {
			tmp = createTemporaryOracleBLOB(connection, true);
			copyFileToBLOB(tmp, data);
			return tmp;
		} catch (FileNotFoundException e) {
			if (tmp != null) {
				tmp.freeTemporary();
			}
			throw e;
		} catch (SQLException e) {
			if (tmp != null) {
				tmp.freeTemporary();
			}
			throw e;
		} catch (RuntimeException e) {
			// sanity check
			if (tmp != null) {
				tmp.freeTemporary();
			}
			throw e;
		}

	}


	/**
	 * Creates a temporary Oracle BLOB.
	 *
	 * @param connection The connection to use
	 * @param cached if true, creates the LOB cached
	 * @return a temporary Oracle BLOB
	 * @throws SQLException
	 * @see BLOB#createTemporary(oracle.jdbc.OracleConnection, boolean, short)
	 */
	public static BLOB createTemporaryOracleBLOB(final OracleConnection connection, final boolean cached)
			throws SQLException {
		// A session-duration temporary stays allocated until it is freed or the session ends.
		return BLOB.createTemporary(connection, cached, BLOB.DURATION_SESSION);
	}


	/**
	 * Creates a temporary Oracle CLOB.
	 *
	 * @param con the database connection to use
	 * @param cached if true, tells JDBC to create the LOB cached
	 * @param useNCHAR if true, creates an NCLOB
	 * @return a temporary Oracle CLOB
	 * @throws SQLException
	 * @see CLOB#createTemporary(oracle.jdbc.OracleConnection, boolean, short, short)
	 */
	public static CLOB createTemporaryOracleCLOB(final OracleConnection con, final boolean cached,
			final boolean useNCHAR) throws SQLException {
		// character set form: 2 = NCHAR, 1 = CHAR
		short form = useNCHAR ? (short) 2 : (short) 1;
		// The same session duration constant serves for CLOBs.
		return CLOB.createTemporary(con, cached, BLOB.DURATION_SESSION, form);
	}


	/**
	 * Reads a sql.Blob into an in-heap byte array.
	 *
	 * @param blob the blob to read
	 * @return an in-heap copy of the given Blob
	 * @throws SQLException
	 */
	public static byte[] readBLOB(final Blob blob) throws SQLException {

		assert (blob != null);

		// The whole content goes into one array, so the length must fit in an int.
		int length = (int) blob.length();

		int buflen = determineBufferSize(blob);
		// Streaming through the copy buffer is used only above twice the buffer size. With the
		// 4096 fallback, that means more than 8192 bytes. Smaller blobs are fetched with a single
		// getBytes call.
		final boolean useControlledStreamingMode = length > (buflen << 1);

		if (useControlledStreamingMode) {
			ByteBuffer copyBuffer = getCopyBuffer(buflen);

			// Heap allocation is required here because array() is called on the result.
			ByteBuffer result = ByteBuffer.allocate(length);
			return LOBUtil.readBLOB(blob, copyBuffer, result).array();
		}

		return blob.getBytes(1, length);
	}


	/**
	 * Reads a sql.Blob into a new byte buffer.
	 * If the blob is bigger than the given threshold, the buffer returned is a direct buffer, otherwise the buffer
	 * is allocated on the heap.
	 *
	 * @param blob the blob to read
	 * @param directIfBiggerThan directly allocated buffer, if the blob's size is bigger than this; if negative, then
	 * 		on-heap buffer is used
	 * @return an in-memory copy of the given blob
	 * @throws SQLException
	 */
	public static ByteBuffer readBLOB(final Blob blob, final int directIfBiggerThan) throws SQLException {

		assert (blob != null);

		int length = (int) blob.length();
		// A negative threshold always gives a heap buffer, and 0 makes any non-empty blob direct.
		// For example, a threshold of 204800 sends a 300000-byte blob to a direct buffer.
		final boolean direct = length > directIfBiggerThan && directIfBiggerThan >= 0;
		ByteBuffer result = direct ? BufferUtil.allocateDirect(length) : ByteBuffer.allocate(length);

		ByteBuffer copyBuffer = getCopyBuffer(determineBufferSize(blob));

		return LOBUtil.readBLOB(blob, copyBuffer, result);
	}


	/**
	 * Oracle BLOBs report their preferred chunk size. Other Blobs use one page.
	 */
	private static int determineBufferSize(final Blob blob) throws SQLException {
		int buflen = PAGE_SIZE;
		if (blob instanceof BLOB) {
			buflen = ((BLOB) blob).getBufferSize();
		}
		return buflen;
	}


	/**
	 * The destination must have room for the entire stream. It is returned flipped, with position
	 * 0 and the limit at the number of bytes copied.
	 */
	private static ByteBuffer readBLOB(final Blob blob, final ByteBuffer copyBuffer, final ByteBuffer destination)
			throws SQLException {

		ReadableByteChannel source = Channels.newChannel(blob.getBinaryStream());

		try {
			// A read may return 0 bytes. Only -1 ends the loop.
			while (source.read(copyBuffer) != -1) {
				copyBuffer.flip();
				destination.put(copyBuffer);
				copyBuffer.clear();
			}
		} catch (IOException e) {
			// The IOException is rethrown as an SQLException with its cause kept, so callers deal
			// with one exception type.
			SQLException sex = new SQLException("failed reading BLOB: " + e.getMessage());
			sex.initCause(e);
			throw sex;
		} finally {

			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					// A failed close is only logged, so it does not replace the read result or an
					// exception already in flight.
					LogMessage.ID_3007.warnWithThrowable(e, LOG);
				}
			}
		}

		destination.flip();

		return destination;
	}


	/**
	 * Writes a byte array to a SqlBlob.
	 *
	 * @param target writes the data into this Blob
	 * @param data the data to write to the Blob
	 * @throws SQLException if an DB error occurs
	 */
	public static void writeBLOB(final Blob target, final byte[] data) throws SQLException {

		assert (target != null && data != null);

		OutputStream os = null;
		int buflen = PAGE_SIZE;

		try {
			try {
				// Oracle BLOBs are opened read-write before streaming. The finally block closes
				// the stream first and the BLOB after it.
				if (target instanceof BLOB) {
					((BLOB) target).open(BLOB.MODE_READWRITE);
					buflen = ((BLOB) target).getBufferSize();
				}

				os = target.setBinaryStream(1);

				// This is the same threshold as in reading: direct write up to twice the buffer
				// size, chunked copy above it.
				final boolean useControlledStreamingMode = data.length > (buflen << 1);
				if (useControlledStreamingMode) {
					ReadableByteChannel source = Channels.newChannel(new ByteArrayInputStream(data));
					copy(source, Channels.newChannel(os), buflen);
				} else {
					os.write(data);
				}

				os.flush();

			} finally {

				if (os != null) {
					os.close();
				}
				if (target instanceof BLOB) {
					((BLOB) target).close();
				}
			}
		} catch (IOException e) {
			SQLException sex = new SQLException("write BLOB failed: " + e.getMessage());
			sex.initCause(e);
			throw sex;
		}
	}


	/**
	 * Copies a file to a Blob.
	 *
	 * @param target writes the data into this Blob
	 * @param data the file to read data from and copy to the Blob
	 * @throws SQLException if an DB error occurs
	 * @throws FileNotFoundException if the given file does not exist or cannot be opened
	 */
	public static void copyFileToBLOB(final Blob target, final File data) throws SQLException, FileNotFoundException {

		assert (target != null && data != null);

		FileChannel source = null;
		OutputStream os = null;
		int buflen = PAGE_SIZE;

		try {
			// Read-only mode throws FileNotFoundException for a missing or unreadable file.
			source = new RandomAccessFile(data, "r").getChannel();

			try {
				if (target instanceof BLOB) {
					BLOB blob = (BLOB) target;

					blob.open(BLOB.MODE_READWRITE);
					buflen = blob.getBufferSize();
				}

				os = target.setBinaryStream(1);
				copy(source, Channels.newChannel(os), buflen);
				os.flush();

			} finally {
				if (os != null) {
					os.close();
				}
				if (target instanceof BLOB) {
					((BLOB) target).close();
				}
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so catching it first keeps it from being
			// wrapped into an SQLException.
			throw e;
		} catch (IOException e) {
			SQLException sex = new SQLException("copy file to BLOB failed: " + e.getMessage());
			sex.initCause(e);
			throw sex;
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					SQLException sex = new SQLException("failed to close file: " + e.getMessage());
					sex.initCause(e);
					throw sex;
				}
			}
		}
	}


	/**
	 * Creates a file with the given name and copies the BLOB contents to it.
	 *
	 * @param targetFile the file to write the BLOB contents to, will be created if it does not exist
	 * @param blobSource the Blob to read from
	 * @throws IOException if this operation fails because of IO error, including runtime IO exceptions
	 */
	public static void copyBLOBtoFile(final File targetFile, final Blob blobSource) throws IOException {

		assert (targetFile != null && blobSource != null);

		FileChannel target = null;
		InputStream is = null;
		int buflen = PAGE_SIZE;

		try {
			// Mode "rw" opens an existing file without clearing it.
			target = new RandomAccessFile(targetFile, "rw").getChannel();

			try {
				if (blobSource instanceof BLOB) {
					BLOB blob = (BLOB) blobSource;

					blob.open(BLOB.MODE_READONLY);
					buflen = blob.getBufferSize();
				}

				is = blobSource.getBinaryStream();
				copy(Channels.newChannel(is), target, buflen);
				// This cuts off bytes left over from an older, longer file. For example, a
				// 10000-byte file receiving a 6000-byte blob ends at 6000.
				target.truncate(target.position());
				// Content and metadata are forced to storage before returning.
				target.force(true);

			} finally {

				if (is != null) {
					is.close();
				}
				if (blobSource instanceof BLOB) {
					((BLOB) blobSource).close();
				}
			}

		} catch (SQLException e) {
			// SQL errors become IOExceptions with the cause kept, to match this method's
			// signature.
			IOException ioex = new IOException("copy BLOB to file failed: " + e.getMessage());
			ioex.initCause(e);
			throw ioex;
		} finally {
			if (target != null) {
				target.close();
			}
		}

	}


	/**
	 * A channel write may accept only part of the buffer, so the inner loop drains the buffer
	 * before the next read. The buffer is the thread's shared copy buffer.
	 */
	private static void copy(final ReadableByteChannel source, final WritableByteChannel sink, final int bufferSize)
			throws IOException {

		ByteBuffer tmp = getCopyBuffer(bufferSize);

		while (source.read(tmp) != -1) {
			tmp.flip();
			while (tmp.hasRemaining()) {
				sink.write(tmp);
			}
			tmp.clear();
		}
	}


	/**
	 * Copies the contents of one SQLBlob into another.
	 *
	 * @param source the source Blob to copy from; must be in read mode
	 * @param destination the destination Blob to write to; must be in write mode
	 * @throws SQLException
	 */
	public static void copyBLOB(final Blob source, final Blob destination) throws SQLException {

		assert (source != null && destination != null);

		// A SerializableBlob rejects setBinaryStream, so it takes its content through copyFrom
		// instead.
		if (destination instanceof SerializableBlob) {
			((SerializableBlob) destination).copyFrom(source);
			return;
		}

		// The source length must fit in an int.
		int length = (int) source.length();
		int buflen = PAGE_SIZE;

		if (destination instanceof BLOB) {
			((BLOB) destination).open(BLOB.MODE_READWRITE);
			buflen = ((BLOB) destination).getBufferSize();
		}

		// Above twice the buffer size, the content is streamed in chunks. Otherwise it is read
		// into one array and written in one call.
		final boolean useControlledStreamingMode = length > (buflen << 1);

		try {
			if (useControlledStreamingMode) {
				ReadableByteChannel in = Channels.newChannel(source.getBinaryStream());
				WritableByteChannel out = Channels.newChannel(destination.setBinaryStream(1));

				try {
					copy(in, out, buflen);
				} catch (IOException e) {
					SQLException sex = new SQLException("failed stream copying BLOB: " + e.getMessage());
					sex.initCause(e);
					throw sex;
				} finally {

					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							LogMessage.ID_3008.warnWithThrowable(e, LOG);
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							LogMessage.ID_3009.warnWithThrowable(e, LOG);
						}
					}
				}
			} else {

				OutputStream out = null;
				try {
					out = destination.setBinaryStream(1);
					out.write(source.getBytes(1, length));
					out.flush();
				} catch (IOException e) {
					SQLException sex = new SQLException("failed copying BLOB: " + e.getMessage());
					sex.initCause(e);
					throw sex;
				} finally {

					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							LogMessage.ID_3010.warnWithThrowable(e, LOG);
						}
					}
				}
			}
		} finally {
			// The destination BLOB is closed on every path, after its stream has been closed.
			if (destination instanceof BLOB) {
				((BLOB) destination).close();
			}
		}
	}


	/**
	 * Writes a sequence of chars into the given CLOB.
	 *
	 * @param target write here
	 * @param data the data to store in the CLOB
	 * @throws SQLException if DB problems occur
	 */
	public static void writeCLOB(final Clob target, final CharSequence data) throws SQLException {

		assert (target != null);

		Writer out = null;

		try {
			try {
				if (target instanceof CLOB) {
					((CLOB) target).open(CLOB.MODE_READWRITE);
				}

				out = target.setCharacterStream(1);
				out.append(data);
				out.flush();

			} finally {

				if (out != null) {
					out.close();
				}
				if (target instanceof CLOB) {
					((CLOB) target).close();
				}
			}
		} catch (IOException e) {
			SQLException sex = new SQLException("write CLOB failed: " + e.getMessage());
			sex.initCause(e);
			throw sex;
		}
	}


	/**
	 * Makes a Blob serializable by copying it into a byte array.
	 *
	 * @param blob the blob to make serializable
	 * @return a serializable Blob with all contents read in
	 * @throws SQLException
	 */
	public static Blob makeSerializable(final Blob blob) throws SQLException {
		return SerializableBlob.from(blob);
	}

	/**
	 * Creates a serializable blob from the given byte array.
	 *
	 * @param data the data for the blob.
	 * @return a new serializable blob
	 */
	public static Blob makeSerializable(final byte... data) {
		return SerializableBlob.from(data);
	}

	/**
	 * Creates a serializable blob from the given file. The contents are read in and made available - not the file nor
	 * a copy of it is used in the blob.
	 *
	 * @param src the data to build the blob from
	 * @return a new blob referencing the given data
	 * @throws IOException if any IO error occurs
	 */
	public static Blob makeSerializable(final File src) throws IOException {
		// The contents are copied into a heap buffer, so the returned blob keeps no reference to
		// the file's buffer.
		final ByteBuffer mappedBuffer = BufferUtil.asByteBuffer(src, true);
		final ByteBuffer heapBuffer = ByteBuffer.allocate(mappedBuffer.capacity());
		heapBuffer.put(mappedBuffer);
		heapBuffer.flip();
		return SerializableBlob.from(Binaries.wrap(heapBuffer));
	}


	private LOBUtil() {
		// utility class
	}

}
