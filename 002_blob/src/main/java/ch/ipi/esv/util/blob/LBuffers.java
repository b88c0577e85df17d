/*
 * Static helpers that allocate, copy, view and fill LBuffers. Each copy overload allocates a new
 * LBuffer sized to the source and copies into it. bufferView exposes a whole LBuffer as one direct
 * ByteBuffer within int range. The read methods fill a buffer of the announced length from a
 * channel and trim it to the bytes actually read.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;

import xerial.larray.buffer.LBuffer;
import xerial.larray.buffer.LBufferAPI;

public class LBuffers {

	private LBuffers() {
	}

	/* Copy methods */

	@Nonnull
	public static LBufferAPI copy(Binary data) {
		// LBufferBinary copies memory directly and ByteSourceBinary streams from its source; any
		// other Binary is copied through its ByteBuffer.
		if (data instanceof LBufferBinary) {
			return ((LBufferBinary) data).getCopiedContentsAsLBuffer();
		} else if (data instanceof ByteSourceBinary) {
			try {
				return read(data.toByteSource());
			} catch (IOException e) {
				throw Throwables.propagate(e);
			}
		}
		return copy(data.toByteBuffer());
	}

	@Nonnull
	public static LBufferAPI copy(LBufferAPI data) {
		final long size = data.size();
		final LBuffer copy = new LBuffer(size);
		data.copyTo(0, copy, 0, size);
		return copy;
	}

	@Nonnull
	public static LBufferAPI copy(byte[] data) {
		return copy(ByteBuffer.wrap(data));
	}

	@Nonnull
	public static LBufferAPI copy(ByteBuffer data) {
		// Copies only the bytes between position and limit without moving the caller's position;
		// for position 2 and limit 10, 8 bytes are copied.
		final ByteBuffer in = data.duplicate();
		int size = in.remaining();
		final LBuffer lb = new LBuffer(size);
		lb.toDirectByteBuffer(0, size).put(in);
		return lb;
	}

	/* Access methods */

	@Nonnull
	public static ByteBuffer bufferView(LBufferAPI data) {
		// Fails with IllegalArgumentException for buffers larger than Integer.MAX_VALUE bytes.
		return data.toDirectByteBuffer(0, Ints.checkedCast(data.size()));
	}

	/* Read methods */

	@Nonnull
	public static LBufferAPI read(ByteSource data) throws IOException {
		// The size is taken before the stream is opened and fixes the buffer's capacity.
		final long len = data.size();
		try (ReadableByteChannel c = Channels.newChannel(data.openBufferedStream())) {
			return read(c, len).getFirst();
		}
	}

	@Nonnull
	public static LBufferAPI read(File data) throws IOException {
		return read(Files.asByteSource(data));
	}

	@Nonnull
	public static Tuple2<LBufferAPI, Long> read(@WillNotClose ReadableByteChannel data, long len) throws IOException {
		final Tuple2<LBufferAPI, Long> result = writeTo(data, new LBuffer(len));
		final LBufferAPI buffer = result.getFirst();
		final long cnt = result.getSecond();
		// A short source yields a view of only the bytes filled: for len 100 and cnt 60, a 60-byte
		// view is returned.
		if (cnt < len) {
			return Tuples.pair(buffer.view(0, cnt), cnt);
		}
		return result;
	}

	/* Transformation methods */

	@Nonnull
	private static Tuple2<LBufferAPI, Long> writeTo(@WillNotClose ReadableByteChannel src, LBufferAPI dest)
	        throws IOException {
		long totalRead = 0;
		// Each direct buffer of the destination is filled in turn; once the source reports end of
		// stream, each remaining chunk ends on that result.
		for (ByteBuffer buf : dest.toDirectByteBuffers()) {
			final int expected = buf.limit();
			int read = 0;
			while (true) {
				final int cnt = src.read(buf);
				if (cnt == -1) {
					break;
				}
				read += cnt;
				totalRead += cnt;
				// The inner loop stops when this chunk's limit is reached or the source reports
				// -1.
				if (read >= expected) {
					break;
				}
			}
		}
		return Tuples.pair(dest, totalRead);
	}
}
