/*
 * Round-trips text through DESedeCipher with a fixed 24-byte key, and checks the SHA-512 parameter
 * hash against a digest built by hand with MessageDigest.
 */
package ch.ipi.esv.util.io.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;
import org.junit.jupiter.api.Test;

class CryptoTest {

	/**
	 * 24 ASCII bytes, the triple-DES key length; the 8-byte key used below is refused.
	 */
	private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);

	@Test
	void desEdeRoundTrip() throws Exception {
		String encrypted = DESedeCipher.encrypt("Grüezi mitenand", KEY);
		assertTrue(encrypted.matches("\\p{XDigit}+"));
		assertEquals("Grüezi mitenand", DESedeCipher.decrypt(encrypted, KEY));
		// Even empty text round-trips.
		assertEquals("", DESedeCipher.decrypt(DESedeCipher.encrypt("", KEY), KEY));

		assertThrows(IllegalArgumentException.class, () -> DESedeCipher.encrypt("x", new byte[8]));
		assertThrows(DecoderException.class, () -> DESedeCipher.decrypt("not hex", KEY));
	}

	@Test
	void sha512OfParameters() throws Exception {
		SortedMap<String, String> params = new TreeMap<>();
		params.put("currency", "CHF");
		params.put("amount", "100");
		params.put("empty", "");
		// The expected input takes the keys in sorted order, writes each as key=value followed by
		// the secret, and leaves out the entry whose value is empty.
		String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512")
				.digest("amount=100secretcurrency=CHFsecret".getBytes(StandardCharsets.UTF_8)));

		assertEquals(expected, SHA512Hashcode.createFromParameterMap(params, "secret"));
		// Validation ignores the case of the hex digits, since the upper-case form passes.
		assertTrue(SHA512Hashcode.validateHashcode(params, expected.toUpperCase(), "secret"));
		assertFalse(SHA512Hashcode.validateHashcode(params, expected, "other"));
		// An empty secret yields no hash at all, and an empty map never validates.
		assertNull(SHA512Hashcode.createFromParameterMap(params, ""));
		assertFalse(SHA512Hashcode.validateHashcode(new TreeMap<>(), expected, "secret"));
	}
}
