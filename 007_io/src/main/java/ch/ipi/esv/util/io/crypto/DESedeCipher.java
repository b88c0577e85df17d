/*
 * Encrypts text with the JCE DESede cipher and returns it as a hex string, and reverses that step.
 * Before encrypting, encrypt appends the current time in milliseconds as a fixed-width 15-digit
 * suffix, so the same clear text gives different cipher text from one millisecond to the next. The
 * text is UTF-8 encoded, passed to a fresh cipher built from the caller's key bytes, then
 * hex-encoded. Decrypt runs these steps in reverse and cuts the suffix off again, so both methods
 * must agree on the suffix length and the key.
 */
package ch.ipi.esv.util.io.crypto;

import ch.ipi.esv.util.io.EncodingUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Utility-class for configuring/ encrypting/ decrypting text data based on DESede algorithm.
 */
public class DESedeCipher {

	/**
	 * Must match the width produced by SUFFIX_FMT, because decrypt strips exactly this many
	 * trailing characters.
	 */
	private static final int SUFFIX_LENGTH = 15;

	/**
	 * Zero-pads to 15 digits, so a time value of 42 becomes "000000000000042".
	 */
	private static final String SUFFIX_FMT = "%015d";

	private static final String CIPHER_ALGORITHM = "DESede";

	private DESedeCipher() {
		// private constructor
	}

	private static Cipher initCipher(int mode, byte[] cipherKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// A new Cipher is created on each call, so no cipher state is shared between callers.
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(mode, generateSecretKey(cipherKey));
		return cipher;
	}

	/**
	 * Encrypt with DESede algorithm and current system time.
	 *
	 * @return encrypted text as a HEX string
	 */
	public static String encrypt(String clearText, byte[] cipherKey) throws GeneralSecurityException, CharacterCodingException {
		String formattedClearText = appendCurrentTime(clearText);
		CharsetEncoder encoder = EncodingUtil.createStrictUTF8Encoder();
		ByteBuffer bb = encoder.encode(CharBuffer.wrap(formattedClearText));
		return Hex.encodeHexString(initCipher(Cipher.ENCRYPT_MODE, cipherKey).doFinal(bb.array()));
	}

	/**
	 * Decrypt a HEX string encrypted with DESede algorithm and current system time.
	 *
	 * @return clear text without the time suffix
	 */
	public static String decrypt(String encryptedText, byte[] cipherKey) throws GeneralSecurityException, DecoderException, CharacterCodingException {
		// Throws DecoderException if the input has an odd length or contains non-hex characters.
		byte[] dec = Hex.decodeHex(encryptedText.toCharArray());
		CharsetDecoder decoder = EncodingUtil.createStrictUTF8Decoder();
		CharBuffer cb = decoder.decode(ByteBuffer.wrap(initCipher(Cipher.DECRYPT_MODE, cipherKey).doFinal(dec)));
		// trim() removes leading and trailing characters up to U+0020, and the suffix cut then
		// runs on what remains.
		return removeCurrentTimeFromClearText(new String(cb.array()).trim());
	}

	private static String appendCurrentTime(String clearText) {
		StringBuilder formattedClearText = new StringBuilder(clearText);
		String suffix = String.format(SUFFIX_FMT, System.currentTimeMillis());
		formattedClearText.append(suffix);
		return formattedClearText.toString();
	}

	private static String removeCurrentTimeFromClearText(String clearText) {
		// The input must hold at least 15 characters, or substring throws
		// StringIndexOutOfBoundsException.
		return clearText.substring(0, clearText.length() - SUFFIX_LENGTH);
	}

	private static SecretKey generateSecretKey(byte[] cipherKey) {
		try {
			// DESedeKeySpec needs at least 24 key bytes and uses only the first 24, and each
			// failure is rethrown as IllegalArgumentException.
			return SecretKeyFactory.getInstance(CIPHER_ALGORITHM).generateSecret(new DESedeKeySpec(cipherKey));
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Invalid cipherkey.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Invalid cipherkey.", e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException("Invalid cipherkey.", e);
		}
	}
}
