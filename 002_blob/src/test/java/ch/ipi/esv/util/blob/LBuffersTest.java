/*
 * Fills off-heap LBuffers in several ways, from arrays, Binaries, ByteSources, files and channels,
 * and checks that Binaries wrapping them match heap Binaries in equality, hash code, size,
 * contents and digest. It also checks that copies do not share memory with their source. Further
 * checks cover reads capped by a byte limit, serialization that keeps the LBufferBinary type, and
 * range and null checks.
 */
package ch.ipi.esv.util.blob;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xerial.larray.buffer.LBufferAPI;

/**
 * LBuffers and Binaries over them (LBufferBinary).
 */
class LBuffersTest {

	/**
	 * 22 bytes; "off-heap" fills the first 8 and "larray buffer" starts at index 9.
	 */
	private static final byte[] DATA = "off-heap larray buffer".getBytes(UTF_8);

	@TempDir
	Path dir;

	@Test
	void copiesAndReadsGiveEqualBinaries() throws IOException {
		final Binary heap = Binaries.of(DATA);
		final Path file = Files.write(dir.resolve("data"), DATA);
		// Five ways to fill a buffer: from an array, from a heap Binary, from a ByteSource-backed
		// Binary, by reading a ByteSource and by reading a file.
		final List<LBufferAPI> buffers = List.of(LBuffers.copy(DATA), LBuffers.copy(heap),
				LBuffers.copy(Binaries.wrap(ByteSource.wrap(DATA))), LBuffers.read(ByteSource.wrap(DATA)),
				LBuffers.read(file.toFile()));
		for (LBufferAPI buffer : buffers) {
			final Binary b = Binaries.wrap(buffer);
			// Equality is checked in both directions and together with hashCode, so wrapped
			// buffers and heap Binaries can be mixed as keys.
			assertEquals(heap, b);
			assertEquals(b, heap);
			assertEquals(heap.hashCode(), b.hashCode());
			assertEquals(DATA.length, b.getSize());
			assertArrayEquals(DATA, b.toByteArray());
			assertArrayEquals(DATA, b.toByteSource().read());
			assertEquals(heap.getDigest(DigestUtil.Algorithm.SHA1), b.getDigest(DigestUtil.Algorithm.SHA1));
		}
	}

	@Test
	void copiesAreIndependent() {
		final Binary original = Binaries.wrap(LBuffers.copy(DATA));
		final LBufferAPI copy = LBuffers.copy(original);
		// Writing through a view of the copy must not reach the original's buffer.
		LBuffers.bufferView(copy).put(0, (byte) 'O');
		assertArrayEquals(DATA, original.toByteArray());
		assertEquals('O', Binaries.wrap(copy).toByteArray()[0]);
		// getCopiedContents hands out a copy, so writing to it leaves the Binary's bytes
		// unchanged.
		original.getCopiedContents().put(1, (byte) 'F');
		assertArrayEquals(DATA, original.toByteArray());
		assertEquals(Binaries.empty(), Binaries.wrap(LBuffers.copy(new byte[0])));
		// only the bytes between position and limit are copied
		assertEquals(Binaries.encodeUTF8("larray buffer"), Binaries.wrap(LBuffers.copy(ByteBuffer.wrap(DATA).position(9))));
	}

	@Test
	void shortChannelGivesShorterView() throws IOException {
		// Asking for up to 100 bytes from a 22-byte stream returns the count actually read, 22,
		// and a buffer of that size rather than 100.
		final Tuple2<LBufferAPI, Long> read = LBuffers.read(Channels.newChannel(new ByteArrayInputStream(DATA)), 100);
		assertEquals(DATA.length, read.getSecond().longValue());
		assertEquals(DATA.length, read.getFirst().size());
		assertEquals(Binaries.of(DATA), Binaries.wrap(read.getFirst()));
		// With a limit of 8 only the first 8 bytes, "off-heap", are read.
		final Tuple2<LBufferAPI, Long> part = LBuffers.read(Channels.newChannel(new ByteArrayInputStream(DATA)), 8);
		assertEquals(Binaries.encodeUTF8("off-heap"), Binaries.wrap(part.getFirst()));
	}

	@Test
	void serializesAndChecksRanges() {
		final Binary b = Binaries.wrap(LBuffers.copy(DATA));
		// The round trip keeps the off-heap LBufferBinary type instead of turning it into a heap
		// Binary.
		final Binary back = Binaries.deserialize(Binaries.serialize(false, b));
		assertEquals(LBufferBinary.class, back.getClass());
		assertEquals(b, back);
		// From offset 4, four bytes are taken; with a null target a new array is returned, holding
		// bytes 4 to 7, "heap".
		assertArrayEquals("heap".getBytes(UTF_8), b.toByteArray(4, null, 0, 4));
		// Offset 20 plus 5 bytes runs past the 22-byte end.
		assertThrows(IndexOutOfBoundsException.class, () -> b.toByteArray(20, null, 0, 5));
		assertThrows(NullPointerException.class, () -> Binaries.wrap((LBufferAPI) null));
	}
}
