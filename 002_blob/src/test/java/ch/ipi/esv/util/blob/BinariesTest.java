/*
 * Checks the Binary helpers: creating binaries from strings, readers, byte sources, streams and
 * files, and that each gives equal content and hash codes. It also covers writing to files and
 * channels, hex digests, gzip round trips, base64 variants, Java serialization, content-type
 * probing, the data source wrapper and binary unit conversions. Files go to a per-test temporary
 * folder, except probing, which is checked for leaving nothing in the shared temporary directory.
 */
package ch.ipi.esv.util.blob;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.io.TempFiles;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSource;
import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Binaries: wrap, encode, read, write, digest, compress, base64, serialize, probe; data source and units.
 */
class BinariesTest {

	/**
	 * The ü is two bytes in UTF-8, so byte counts differ from character counts.
	 */
	private static final String TEXT = "Grüezi mitenand";

	@TempDir
	Path dir;

	@Test
	void wrapReadAndWriteGiveEqualBinaries() throws IOException {
		final byte[] bytes = TEXT.getBytes(UTF_8);
		final Binary encoded = Binaries.encodeUTF8(TEXT);
		final Binary fromReader = Binaries.encodeUTF8(new StringReader(TEXT));
		final Binary fromSource = Binaries.wrap(ByteSource.wrap(bytes));
		final Binary fromStream = Binaries.read(4, new ByteArrayInputStream(bytes));
		// Binaries built in different ways from the same bytes must be equal and hash the same,
		// whatever backs them.
		for (Binary b : List.of(fromReader, fromSource, fromStream)) {
			assertEquals(encoded, b);
			assertEquals(encoded.hashCode(), b.hashCode());
		}
		assertEquals(bytes.length, encoded.getSize());
		assertEquals(TEXT, CharStreams.toString(Binaries.decodeUTF8(fromStream)));
		assertNotEquals(encoded, Binaries.encodeUTF8(TEXT + "!"));

		final Path file = Binaries.write(dir.resolve("text.bin"), fromSource);
		assertArrayEquals(bytes, Files.readAllBytes(file));
		assertEquals(encoded, Binaries.read(file, -1));
		// Reading the file with either second argument gives the same binary.
		assertEquals(encoded, Binaries.read(file, 3));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(bytes.length, Binaries.write(Channels.newChannel(out), encoded));
		assertArrayEquals(bytes, out.toByteArray());
		// "mit" starts at byte 8: G, r, the two bytes of ü, e, z, i and the space come first.
		assertArrayEquals("mit".getBytes(UTF_8), encoded.toByteArray(8, null, 0, 3));
	}

	@Test
	void strictUtf8RefusesMalformedText() {
		// A lone high surrogate cannot be encoded, and a text that ends in an incomplete
		// multi-byte sequence cannot be decoded. Both are refused rather than replaced.
		assertThrows(RuntimeException.class, () -> Binaries.encodeUTF8("a\uD800b"));
		assertThrows(IOException.class, () -> CharStreams.toString(Binaries.decodeUTF8(Binaries.unsigned(0x41, 0xC3))));
	}

	@Test
	void digestsOfBinariesAndTexts() throws Exception {
		final Binary abc = Binaries.encodeUTF8("abc");
		// Digests come back as lowercase hex strings.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", abc.getDigest(DigestUtil.Algorithm.SHA1));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", abc.getDigest(DigestUtil.Algorithm.MD5));
		assertEquals(abc.getDigest(DigestUtil.Algorithm.SHA256),
				Binaries.wrap(abc.toByteSource()).getDigest(DigestUtil.Algorithm.SHA256));
		// The text parts "a" and "bc" are digested as if joined, so they give the same digest as
		// "abc".
		assertEquals(abc.getDigest(DigestUtil.Algorithm.SHA1),
				DigestUtil.getHexDigestOfUTF8EncodedText(DigestUtil.Algorithm.SHA1, "a", "bc").toString());
		final Path file = Binaries.write(dir.resolve("abc"), abc);
		assertEquals(abc.getDigest(DigestUtil.Algorithm.SHA512),
				DigestUtil.getHexDigestOfFile(DigestUtil.Algorithm.SHA512, file.toFile()).toString());
		// Each byte gives two hex digits with a leading zero: 0x0f becomes "0f" and 0xa0 becomes
		// "a0".
		assertEquals("0fa0", DigestUtil.formatAsHex((byte) 0x0f, (byte) 0xa0).toString());
		assertTrue(DigestUtil.getAvailableAlgorithms().contains("SHA-256"));
	}

	@Test
	void gzipCompressionRoundTripAndBrokenInput() throws IOException {
		// 16 bytes repeated 1000 times give 16000 bytes, so the compressed result must be under
		// 1600 bytes.
		final Binary data = Binaries.encodeUTF8(TEXT.repeat(1000));
		final Binary gz = Binaries.compress(256, data);
		assertTrue(gz.getSize() < data.getSize() / 10);
		assertEquals(data, Binaries.decompress(gz));
		// An empty binary round-trips to an empty binary.
		assertEquals(Binaries.empty(), Binaries.decompress(Binaries.compress(256, Binaries.empty())));
		// Three zero bytes are refused with IllegalArgumentException, while twenty zero bytes fail
		// with a RuntimeException.
		assertThrows(IllegalArgumentException.class, () -> Binaries.decompress(Binaries.of(new byte[3])));
		assertThrows(RuntimeException.class, () -> Binaries.decompress(Binaries.of(new byte[20])));
	}

	@Test
	void base64EncodeAndDecode() {
		final Binary hello = Binaries.encodeUTF8("hello");
		assertEquals("aGVsbG8=", Binaries.encodeToStringBase64(hello));
		// The bytes 0xFB, 0xFF give "+/8=" in standard base64 and "-_8=" in the URL-safe alphabet.
		assertEquals("-_8=", Binaries.encodeToStringBase64URL(Binaries.unsigned(0xFB, 0xFF)));
		assertEquals("+/8=", Binaries.encodeToStringBase64(Binaries.unsigned(0xFB, 0xFF)));
		assertEquals(hello, Binaries.decode(16, BaseEncoding.base64(), "aGVsbG8="));
		final Binary encoded = Binaries.encode(2, BaseEncoding.base64(), hello);
		// Encoding one binary into another gives the UTF-8 bytes of the base64 text.
		assertEquals(Binaries.encodeUTF8("aGVsbG8="), encoded);
		assertEquals(hello, Binaries.decode(2, BaseEncoding.base64(), encoded));
		// A character outside the alphabet makes decoding fail.
		assertThrows(RuntimeException.class, () -> Binaries.decode(16, BaseEncoding.base64(), "aG$s"));
	}

	@Test
	void serializeAndDeserialize() {
		final ArrayList<String> list = new ArrayList<>(List.of("a", "b", TEXT));
		// All three serialize variants round-trip the list.
		assertEquals(list, Binaries.deserialize(Binaries.serialize(false, list)));
		assertEquals(list, Binaries.deserialize(Binaries.serialize(true, list)));
		assertEquals(list, Binaries.deserialize(Binaries.serialize(8, list)));
		final Binary data = Binaries.encodeUTF8(TEXT);
		for (Binary b : List.of(data, Binaries.wrap(data.toByteSource()))) {
			final Binary back = Binaries.deserialize(Binaries.serialize(false, b));
			// Deserializing keeps each binary's concrete class, whether it wraps a byte array or a
			// byte source.
			assertEquals(b.getClass(), back.getClass());
			assertEquals(data, back);
		}
		// Bytes that are not a serialized object fail with a RuntimeException.
		assertThrows(RuntimeException.class, () -> Binaries.deserialize(Binaries.encodeUTF8("no object")));
	}

	@Test
	void probeContentLeavesNoTempFile() throws IOException {
		// An empty binary is reported as application/octet-stream.
		assertEquals("application/octet-stream", Binaries.probeContent(Binaries.empty()));
		assertTrue(Binaries.probeContent(Binaries.encodeUTF8(TEXT)).contains("/"));
		// Probing must remove the temporary file it creates, so no file with the probeContent_
		// prefix is left behind.
		try (Stream<Path> left = Files.list(TempFiles.getTempDirectory())) {
			assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith("probeContent_")));
		}
	}

	@Test
	void dataSourceReadsAndIsRewritten() throws IOException {
		final BinaryDataSource ds = new BinaryDataSource("a.txt", "text/plain", Binaries.encodeUTF8("one"));
		assertEquals(Binaries.encodeUTF8("one"), Binaries.read(8, ds));
		// Closing the output stream replaces the source's data with what was written.
		try (OutputStream os = ds.getOutputStream()) {
			os.write("two".getBytes(UTF_8));
		}
		assertEquals(Binaries.encodeUTF8("two"), ds.getData());
		assertEquals("text/plain", ds.getContentType());
		// The no-argument data source starts with empty data, and a null name is refused.
		assertEquals(Binaries.empty(), new BinaryDataSource().getData());
		assertThrows(NullPointerException.class, () -> new BinaryDataSource(null, "text/plain", Binaries.empty()));
	}

	@Test
	void binaryUnits() {
		// A kibibyte is 1024 bytes, so 2 gives 2048; a tebibyte is 2 to the 40th, so 3 TiB is 3L
		// << 40.
		assertEquals(2048L, BinaryUnit.KIBIBYTE.toByte(2));
		assertEquals(3L << 40, BinaryUnit.valueOfAbbreviation("TiB").toByte(3));
		assertEquals(BinaryUnit.MEBIBYTE, BinaryUnit.valueOfAbbreviation("MiB"));
		// Only the binary abbreviations are known: "MB" is refused.
		assertThrows(IllegalArgumentException.class, () -> BinaryUnit.valueOfAbbreviation("MB"));
	}
}
