package ch.ipi.esv.util.type;

import com.google.common.hash.HashCode;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * Utilities for allocation and conversion of unique identifiers.
 */
public class UniqueIdentifiers
{
	/**
	 * 16 bytes, at two hex digits each, gives 32.
	 */
	private static final int HEX_REPRESENTATION_LENGTH = 32;

	/**
	 * Utility class - no inheritance or instantiation allowed
	 */
	private UniqueIdentifiers()
	{
		// util
	}

	/**
	 * Convert an UUID to bytes.
	 */
	@Nonnull
	public static ByteBuffer toBytes(final UUID uuid)
	{
		// Two longs, written big-endian with the most significant half first, fill the 16 bytes.
		final ByteBuffer result = ByteBuffer.allocate(16);

		result.putLong(uuid.getMostSignificantBits());
		result.putLong(uuid.getLeastSignificantBits());

		// Rewound so that fromBytes on the result reads from position 0.
		result.rewind();
		return result;
	}

	/**
	 * Convert from bytes to an UUID.
	 */
	@Nonnull
	public static UUID fromBytes(final ByteBuffer uuid)
	{
		// Reads 16 bytes from the current position and advances it. Fewer remaining bytes raise
		// BufferUnderflowException.
		final long msb = uuid.getLong();
		final long lsb = uuid.getLong();

		return new UUID(msb, lsb);
	}

	/**
	 * Convert from UUID to HEX string.
	 */
	@Nonnull
	public static String toHex(final UUID uuid)
	{
		// Produces 32 lowercase hex digits.
		return HashCode.fromBytes(toBytes(uuid).array()).toString();
	}

	/**
	 * Convert from HEX string to UUID.
	 */
	@Nonnull
	public static UUID fromHex(final CharSequence uuid)
	{
		// Guava's base16 decoder accepts only uppercase, so lowercase toHex output is upper-cased
		// first to round-trip.
		final String hex = uuid.toString().toUpperCase(Locale.ENGLISH);

		Validate.isTrue(hex.length() == HEX_REPRESENTATION_LENGTH, "exactly 32 hex digits required");
		return fromBytes(ByteBuffer.wrap(BaseEncoding.base16().decode(hex)));
	}
}
