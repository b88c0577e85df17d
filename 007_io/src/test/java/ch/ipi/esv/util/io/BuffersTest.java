/*
 * Exercises the byte-buffer helpers: a buffer-backed byte source, a closable input view over a
 * buffer, Java serialization of buffers through object streams, and copying buffers to arrays, to
 * writable buffers and to files. Each test builds its data in memory or in a JUnit temporary
 * directory, so nothing outlives the run.
 */
package ch.ipi.esv.util.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuffersTest {

	/**
	 * Fills n bytes with i * 7 cut to a byte, so values wrap past 127; index 2 holds 14, index 3
	 * holds 21 and index 4 holds 28, which the array copy check below relies on.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	@Test
	void byteSourceAndReadableBuffer() throws IOException {
		ByteBuffer data = ByteBuffer.wrap("grüezi pager".getBytes(UTF_8));
		BufferByteSource src = BufferByteSource.wrap(data);
		// The text has 12 characters, but ü takes two bytes in UTF-8, so the size is 13.
		assertEquals(13, src.size());
		assertEquals("grüezi pager", src.asCharSource(UTF_8).read());
		assertArrayEquals(src.read(), src.read(), "reading does not consume the buffer");
		assertEquals(0, data.position());

		ReadableByteBuffer in = new ReadableByteBuffer(data.duplicate());
		assertEquals('g', in.read());
		// The mark sits after 'g'; reading four bytes then takes r, the two bytes of ü and e, so
		// the first three decode to "rü".
		in.mark(0);
		byte[] four = new byte[4];
		assertEquals(4, in.read(four));
		assertEquals("rü", new String(four, 0, 3, UTF_8));
		in.reset();
		assertEquals('r', in.read());
		in.close();
		assertThrows(ClosedChannelException.class, in::read);
		// After reopen the stream starts again at the first byte, as the 'g' read next shows.
		in.reopen();
		assertEquals('g', in.read());
	}

	@Test
	void externalizedBuffersSurviveChunking() throws IOException, ClassNotFoundException {
		ByteBuffer big = ByteBuffer.wrap(bytes(70_000)); // two wire chunks
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			BufferUtil.writeExternal(out, big);
			// A null buffer and an empty direct one are written too, and they must be read back in
			// the same order, as null and as an empty buffer.
			BufferUtil.writeExternal(out, null);
			BufferUtil.writeExternal(out, ByteBuffer.allocateDirect(0));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			assertEquals(big, BufferUtil.readExternal(in));
			assertNull(BufferUtil.readExternal(in));
			assertEquals(0, BufferUtil.readExternal(in).remaining());
		}
	}

	@Test
	void copyingAndFiles(@TempDir Path tmp) throws IOException {
		byte[] data = bytes(1000);
		ByteBuffer read = BufferUtil.toBuffer(new ByteArrayInputStream(data), false);
		assertEquals(ByteBuffer.wrap(data), read);

		// From source offset 2, three bytes go into a new four-byte array at index 1, since no
		// target array is given; index 0 stays 0.
		assertArrayEquals(new byte[] { 0, 14, 21, 28 }, BufferUtil.copyToArray(read, 2, null, 1, 3));
		// An offset of 998 plus 3 bytes passes the 1000-byte end, so the copy is refused.
		assertThrows(IndexOutOfBoundsException.class, () -> BufferUtil.copyToArray(read, 998, null, 0, 3));

		ByteBuffer readOnly = read.asReadOnlyBuffer();
		readOnly.position(5);
		ByteBuffer writable = BufferUtil.ensureWritable(readOnly);
		assertFalse(writable.isReadOnly());
		assertEquals(5, writable.position());
		assertEquals(0, BufferUtil.rewindedWritable(readOnly).position());

		File f = tmp.resolve("data.bin").toFile();
		// A duplicate is written so that the position of read stays put for the comparisons that
		// follow.
		assertEquals(1000, BufferUtil.writeBytesToFile(f, read.duplicate()));
		assertEquals(read, BufferUtil.asByteBuffer(f, true));
		assertEquals(read, BufferUtil.asByteBuffer(f, false));
	}
}
