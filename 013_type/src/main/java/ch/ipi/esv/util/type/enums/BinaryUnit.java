package ch.ipi.esv.util.type.enums;

import com.google.common.base.Throwables;

import java.io.IOException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * Enumeration for binary units.
 * <p>
 * The most concatenated units in bytes are:<br>
 * <ul>
 * <li>{@link #KIBIBYTE}</li>
 * <li>{@link #MEBIBYTE}</li>
 * <li>{@link #GIBIBYTE}</li>
 * <li>{@link #TEBIBYTE}</li>
 * <li>{@link #PEBIBYTE}</li>
 * <li>{@link #EXBIBYTE}</li>
 * </ul>
 * </p>
 *
 */
public enum BinaryUnit {

	/** One byte: one byte contains eight bits. */
	BYTE("byte") {
		@Override
		public long toByte(final long number) {
			return number;
		}
	},
	/** The kibibyte is a unit of information or computer storage. The prefix kibi indicates 1024. */
    KIBIBYTE("KiB") {
		@Override
		public long toByte(final long number) {
			// The multiplication is unchecked and wraps once the result passes Long.MAX_VALUE.
			return number * KILO;
		}
	},
	/** The mebibyte is a unit of information or computer storage. The prefix mebi indicates 1024^2. */
    MEBIBYTE("MiB") {
		@Override
		public long toByte(final long number) {
			return number * MEGA_BASE;
		}
	},
	/** The gibibyte is a unit of information or computer storage. The prefix gibi indicates 1024^3. */
    GIBIBYTE("GiB") {
		@Override
		public long toByte(final long number) {
			return number * GIGA_BASE;
		}
	},
	/** The tebibyte is a unit of information or computer storage. The prefix tebi indicates 1024^4. */
    TEBIBYTE("TiB") {
		@Override
		public long toByte(final long number) {
			return number * TERA_BASE;
		}
	},
	/** The pebibyte is a unit of information or computer storage. The prefix pebi indicates 1024^5. */
    PEBIBYTE("PiB") {
		@Override
		public long toByte(final long number) {
			return number * PETA_BASE;
		}
	},
	/** The exbibyte is a unit of information or computer storage. The prefix exbi indicates 1024^6. */
    EXBIBYTE("EiB") {
		@Override
		public long toByte(final long number) {
			// Only 0 to 7 fit here: 8 * 2^60 = 2^63 is one past Long.MAX_VALUE and wraps to a
			// negative value.
			return number * EXA_BASE;
		}
	};
	
	/** The Kilo base. */
	private static final long KILO = 1024;

	/** The Mega base. */
	private static final long MEGA_BASE = KILO * KILO;
	
	/** The Giga base. */
	private static final long GIGA_BASE = KILO * KILO * KILO;
	
	/** The Tera base. */
	private static final long TERA_BASE = KILO * KILO * KILO * KILO;
	
	/** The Peta base. */
	private static final long PETA_BASE = KILO * KILO * KILO * KILO * KILO;
	
	/** The Exa base. */
	private static final long EXA_BASE = KILO * KILO * KILO * KILO * KILO * KILO;
	
	/** The Abbreviation of the binary unit type. */
	private String abbreviation;
	
	/**
	 * Instantiates a new binary unit type.
	 *
	 * @param theAbbreviation the Abbreviation of the binary unit type
	 */
	private BinaryUnit(final String theAbbreviation) {
		this.abbreviation = theAbbreviation;
	}

	/**
	 * Gets the abbreviation of the storage unit.
	 * 
	 * @return the abbreviation of the storage unit.
	 */
	public String getAbbreviation() {
		return this.abbreviation;
	}
	
	/**
	 * Converts the given value in this unit to bytes.
	 * 
	 * @param number The number to convert into bytes.
	 * @return the converted value in bytes.
	 */
	@Nonnegative
	public long toByte(final long number) {
		// Every constant overrides this. A new constant without its own toByte compiles but throws
		// AbstractMethodError on the first conversion.
		throw new AbstractMethodError();
	}
	
	/**
	 * Format and complement to the given Appendable and returns the remainder of given number in bytes.
	 * 
	 * @param appendable the {@link Appendable} to add the text representation of the given number.
	 * @param bytes the number in bytes.
	 * @return the remainder of the given number in bytes after cutting with the given unit.
	 * @throws IOException If an I/O error occurs
	 */
	private long formatToAndRemainder(final Appendable appendable, final long bytes) throws IOException {
		// This is the size of one unit in bytes, e.g. 1048576 for MEBIBYTE.
		final long unit = this.toByte(1);
		// Below one unit nothing is appended and the input comes back unchanged. formatTo relies
		// on that to tell a skipped unit from a written one.
		if (bytes >= unit) {
			appendable.append(Long.toString(bytes / unit));
			appendable.append(' ');
			appendable.append(this.abbreviation);
			// For example, 1536 with KIBIBYTE appends "1 KiB" and returns 512.
			return bytes % unit;
		}
		return bytes;
	}
	
	/**
	 * Serialize the given bytes as {@link String}.
	 * 
	 * @param bytes the value in bytes.
	 * @return the {@link String} representing the value.
	 * @exception IllegalArgumentException - if byte value value is negative
	 */
	@Nonnull
	public static String toString(@Nonnegative final long bytes) {
	    return toStringBuilder(bytes).toString();
	}
	
	/**
	 * Serialize the given bytes as {@link StringBuilder}.
	 * 
	 * @param bytes the value in bytes.
	 * @return the {@link StringBuilder} representing the value.
	 * @exception IllegalArgumentException - if byte value value is negative
	 */
	@Nonnull
	public static StringBuilder toStringBuilder(@Nonnegative final long bytes) {
        try {
            // Units run largest first and stop at GiB, so larger sizes are shown in GiB, e.g. 2
            // TiB as "2048 GiB".
            return formatTo(new StringBuilder(), bytes, GIBIBYTE, MEBIBYTE, KIBIBYTE, BYTE);
		} catch (final IOException e) {
			// StringBuilder never throws IOException; the catch only exists because the Appendable
			// signature declares it.
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Serialize the given bytes as {@link Appendable}, like {@link StringBuilder} or an {@link java.io.Writer}.
	 * 
	 * @param appendable the {@link Appendable} e.g. a {@link StringBuilder} or an {@link java.io.Writer}.
	 * @param bytes the value in bytes.
	 * @param binaryUnits the {@link BinaryUnit} needed to format the value.
	 * @return the given {@link Appendable} instance.
	 * @exception IllegalArgumentException - if byte value value is negative
	 * @throws IOException If an I/O error occurs
	 */
	private static <A extends Appendable> A formatTo(final A appendable, final long bytes, final BinaryUnit... binaryUnits)
		throws IOException {
		// Negative input is rejected before anything is appended.
		Validate.isTrue(bytes >= 0, "negative bytes not supported: %s", bytes);
		// Without this, zero would match no unit and produce empty output.
		if (bytes == 0) { // special case.
			appendable.append("0 byte");
			return appendable;
		}
		long tmp = bytes;
		for (final BinaryUnit unit : binaryUnits) {
            final long newTmp = unit.formatToAndRemainder(appendable, tmp);
			// Stopping at a zero remainder avoids a trailing separator, e.g. 1073741824 gives "1
			// GiB".
			if (newTmp == 0) {
				break;
			}
			// A separator follows only a unit that wrote text, e.g. 1049600 gives "1 MiB 1 KiB"
			// and 1536 gives "1 KiB 512 byte".
			if (newTmp != tmp) {
				appendable.append(' ');
			}
			tmp = newTmp;
		}
		return appendable;
	}
}
