/*
 * Round-trips a large repetitive text through each HttpEncoding and checks the encoded form's
 * encoding, size and decoded content. Re-encoding is checked to decode first, as are wrapping,
 * lookup of encodings by name, and refusal of unknown encodings and of data that does not decode.
 */
package ch.ipi.esv.util.blob.encoded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.blob.Binaries;
import ch.ipi.esv.util.blob.Binary;

import com.google.common.base.Optional;

import org.junit.jupiter.api.Test;

/**
 * Encoders: round trips for every HTTP encoding, re-encoding, names, refused input.
 */
class EncodersTest {

	/**
	 * 29 characters times 2000 gives 58,000 bytes of very repetitive text that compresses well.
	 */
	private static final Binary DATA = Binaries.encodeUTF8("content-encoding round trip; ".repeat(2000));

	@Test
	void everyEncodingRoundTrips() {
		for (HttpEncoding enc : HttpEncoding.values()) {
			final EncodedBinary e = Encoders.encode(enc, DATA);
			assertEquals(enc, e.getEncoding(), enc.getName());
			// ID is the identity encoding, so only it reports the binary as not encoded.
			assertEquals(enc != HttpEncoding.ID, Encoders.isEncoded(e), enc.getName());
			if (enc != HttpEncoding.ID) {
				// A compressing encoding must get under a tenth, i.e. below 5,800 bytes.
				assertTrue(e.getEncoded().getSize() < DATA.getSize() / 10, enc.getName());
			}
			assertEquals(DATA, Encoders.decode(e), enc.getName());
			assertEquals(DATA.getSize(), Encoders.unencodedSize(e), enc.getName());
			// Rebuilt from the encoded bytes alone, with the unencoded size unknown, the content
			// still decodes.
			assertEquals(DATA, Encoders.Encoded.of(enc, e.getEncoded(), EncodedBinary.UNENCODED_SIZE_UNKNOWN).getDecoded(),
					enc.getName());
			// Encoding with the encoding it already has returns the same instance.
			assertSame(e, Encoders.encode(enc, e));
		}
		assertEquals(Binaries.empty(), Encoders.decode(Encoders.encode(HttpEncoding.SNAPPY_FRAMED, Binaries.empty())));
	}

	@Test
	void reEncodingDecodesFirst() {
		final EncodedBinary gz = Encoders.encode(HttpEncoding.GZ, DATA);
		// LZ4 over a GZ result decodes the gzip first, so the new encoded bytes differ from the
		// gzip ones yet decode to the original, and the encoded binary equals the plain data.
		final EncodedBinary lz4 = Encoders.encode(HttpEncoding.LZ4, gz);
		assertEquals(HttpEncoding.LZ4, lz4.getEncoding());
		assertNotEquals(gz.getEncoded(), lz4.getEncoded());
		assertEquals(DATA, Encoders.decode(lz4));
		assertEquals(DATA, lz4);
		// Wrapping plain data gives the identity encoding; wrapping an encoded binary returns it
		// unchanged.
		assertEquals(HttpEncoding.ID, Encoders.wrap(DATA).getEncoding());
		assertSame(gz, Encoders.wrap(gz));
		assertFalse(Encoders.isEncoded(DATA));
	}

	@Test
	void encodingsByName() {
		// Lookup ignores case and accepts "x-snappy-framed" and "identity"; an unsupported name
		// such as "br" gives an absent Guava Optional.
		assertEquals(Optional.of(HttpEncoding.GZ), Encoders.getEncodingByName("GZip"));
		assertEquals(Optional.of(HttpEncoding.SNAPPY_FRAMED), Encoders.getEncodingByName("x-snappy-framed"));
		assertEquals(Optional.of(HttpEncoding.ID), Encoders.getEncodingByName("identity"));
		assertFalse(Encoders.getEncodingByName("br").isPresent());
	}

	@Test
	void unknownEncodingAndBrokenDataAreRefused() {
		// An Encoding that is not one of HttpEncoding is refused.
		final Encoding brotli = () -> "br";
		assertThrows(IllegalArgumentException.class, () -> Encoders.encode(brotli, DATA));
		// Two arbitrary bytes are not valid gzip; building the value succeeds, and only getDecoded
		// fails.
		final Encoders.Encoded broken = Encoders.Encoded.of(HttpEncoding.GZ, Binaries.of((byte) 1, (byte) 2), -1);
		assertThrows(RuntimeException.class, broken::getDecoded);
	}
}
