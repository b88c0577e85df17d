/*
 * Computes message digests over UTF-8 text, mapped files, byte arrays, NIO buffers and Guava byte
 * sources, and formats them as lowercase hex. Each variant creates a fresh MessageDigest for the
 * chosen Algorithm and feeds every argument into it in order, so the result equals the digest of
 * their concatenation. The hex shortcuts call the byte-returning methods and pass the result
 * through formatAsHex. No state is shared between calls, so the static methods can be called in
 * any order.
 */
package ch.ipi.esv.util.blob;

import ch.ipi.esv.util.io.BufferUtil;
import ch.ipi.esv.util.io.EncodingUtil;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class DigestUtil {

	/**
	 * Widens a signed byte to 0..255, so byte -1 becomes 255 and prints as "ff" rather than as the
	 * negative int "ffffffff".
	 */
	private static final int FF_BITMASK = 0xFF;
	/**
	 * Prefix lengths let getAvailableAlgorithms strip the provider key prefix with a single
	 * substring call.
	 */
	private static final int ALGORITHM_NAME_PREFIX_LENGTH = "MessageDigest.".length();
	private static final int ALIAS_ALGORITHM_NAME_PREFIX_LENGTH = "Alg.Alias.MessageDigest.".length();

	private DigestUtil() {
	}

	/* Digest methods */

	public static byte[] getDigestBytesOfUTF8EncodedText(final Algorithm algorithm, CharSequence... texts)
	        throws NoSuchAlgorithmException, CharacterCodingException {
		final MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
		// One encoder serves all parts; CharsetEncoder.encode(CharBuffer) resets it on each call,
		// and unencodable input surfaces as the declared CharacterCodingException.
		final CharsetEncoder encoder = EncodingUtil.createStrictUTF8Encoder();
		for (CharSequence part : texts) {
			// Parts are encoded and hashed one after another, so the texts ("ab", "c") give the
			// same digest as ("abc").
			digest.update(encoder.encode(CharBuffer.wrap(part)));
		}
		return digest.digest();
	}

	public static byte[] getDigestBytesOfFile(final Algorithm algorithm, final File... files)
	        throws NoSuchAlgorithmException, IOException {
		final MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
		for (final File part : files) {
			// The file is mapped read-only and update consumes the mapping from position to limit,
			// hashing the whole file.
			final MappedByteBuffer contents = BufferUtil.asMappedByteBuffer(part, FileChannel.MapMode.READ_ONLY);
			digest.update(contents);
		}
		return digest.digest();
	}

	@SuppressWarnings("squid:S2140")
	public static byte[] getDigestBytes(final Algorithm algorithm, byte[]... data) throws NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
		for (byte[] part : data) {
			digest.update(part);
		}
		return digest.digest();
	}

	@SuppressWarnings("squid:S2140")
	public static byte[] getDigestBytes(final Algorithm algorithm, ByteBuffer... data) throws NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
		for (ByteBuffer part : data) {
			// Hashing a duplicate leaves the caller's buffer position unchanged while still
			// reading the bytes between its position and limit.
			digest.update(part.duplicate());
		}
		return digest.digest();
	}

	public static byte[] getDigestBytes(final Algorithm algorithm, ByteSource... data)
	        throws NoSuchAlgorithmException, IOException {
		// concat streams the sources in argument order into a single processor, whose getResult
		// yields the final digest.
		return ByteSource.concat(data).read(createDigestProcessor(algorithm));
	}

	private static ByteProcessor<byte[]> createDigestProcessor(final Algorithm algorithm)
	        throws NoSuchAlgorithmException {
		return new ByteProcessor<byte[]>() {

			// Each processor owns its own digest, so a processor instance serves exactly one read.
			private final MessageDigest digest = MessageDigest.getInstance(algorithm.toString());

			@Override
			@SuppressWarnings("squid:S2140")
			public boolean processBytes(byte[] buf, int off, int len) throws IOException {
				digest.update(buf, off, len);
				// Returning true asks the reader to keep supplying bytes until the input ends.
				return true;
			}

			@Override
			public byte[] getResult() {
				return digest.digest();
			}
		};
	}

	/* Convenience shortcuts */

	@SuppressWarnings("resource")
	public static CharSequence getHexDigestOfClass(final Algorithm algorithm, final Class<?> clazz)
	        throws NoSuchAlgorithmException {
		// The class file is looked up relative to the class's own package by its simple name.
		final URL url = clazz.getResource(clazz.getSimpleName() + ".class");
		try (InputStream in = url.openStream()) {
			assert in != null;
			return getHexDigest(algorithm, BufferUtil.toBuffer(in, false));
		} catch (IOException e) {
			// IOException is rethrown unchecked because the signature declares only
			// NoSuchAlgorithmException.
			throw new RuntimeException(e);
		}
	}

	public static CharSequence getHexDigestOfUTF8EncodedText(final Algorithm algorithm, CharSequence... texts)
	        throws NoSuchAlgorithmException, CharacterCodingException {
		return formatAsHex(getDigestBytesOfUTF8EncodedText(algorithm, texts));
	}

	public static CharSequence getHexDigestOfFile(final Algorithm algorithm, final File... files)
	        throws NoSuchAlgorithmException, IOException {
		return formatAsHex(getDigestBytesOfFile(algorithm, files));
	}

	@SuppressWarnings("squid:S2140")
	public static CharSequence getHexDigest(final Algorithm algorithm, byte[]... data)
	        throws NoSuchAlgorithmException {
		return formatAsHex(getDigestBytes(algorithm, data));
	}

	@SuppressWarnings("squid:S2140")
	public static CharSequence getHexDigest(final Algorithm algorithm, ByteBuffer... data)
	        throws NoSuchAlgorithmException {
		return formatAsHex(getDigestBytes(algorithm, data));
	}

	public static CharSequence getHexDigest(final Algorithm algorithm, ByteSource... data)
	        throws NoSuchAlgorithmException, IOException {
		return formatAsHex(getDigestBytes(algorithm, data));
	}

	/* Helpers */

	public static CharSequence formatAsHex(byte... digestBytes) {
		// Two hex characters per byte, so a 32-byte SHA-256 digest needs exactly 64 characters.
		final StringBuilder result = new StringBuilder(2 * digestBytes.length);
		for (byte b : digestBytes) {
			String next = Integer.toHexString(b & FF_BITMASK);
			// toHexString drops leading zeros: byte 0x0A gives "a", which is padded to "0a" to
			// keep two characters per byte.
			if (next.length() < 2) {
				result.append('0');
			}
			result.append(next);
		}
		return result;
	}

	@Nonnull
	public static Set<String> getAvailableAlgorithms() {
		final Set<String> result = new HashSet<>();
		final Provider[] providers = Security.getProviders();
		for (Provider provider : providers) {
			for (Object k : provider.keySet()) {
				// Provider keys may carry an attribute after a space, such as
				// "MessageDigest.SHA-256 ImplementedIn"; only the part before the space,
				// "MessageDigest.SHA-256", is kept.
				String key = ((String) k).split(" ")[0];
				if (key.startsWith("MessageDigest.")) {
					result.add(key.substring(ALGORITHM_NAME_PREFIX_LENGTH));
				} else if (key.startsWith("Alg.Alias.MessageDigest.")) {
					// Aliases are included, so the set may hold several names for one algorithm;
					// the HashSet merges names repeated across providers.
					result.add(key.substring(ALIAS_ALGORITHM_NAME_PREFIX_LENGTH));
				}
			}
		}
		return result;
	}

	/**
	 * toString returns the standard algorithm name that the digest methods pass to
	 * MessageDigest.getInstance.
	 */
	public enum Algorithm {

		MD5("MD5"),

		SHA1("SHA-1"),

		SHA256("SHA-256"),

		SHA512("SHA-512");

		private final String identifier;

		private Algorithm(String identifier) {
			this.identifier = identifier;
		}

		@Override
		public String toString() {
			return identifier;
		}
	}
}
