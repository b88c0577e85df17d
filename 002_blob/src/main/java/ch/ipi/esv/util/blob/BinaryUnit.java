/*
 * Lists the binary size units from byte to tebibyte, each with a display abbreviation. Each
 * constant overrides toByte to multiply by its power of 1024. valueOfAbbreviation maps an
 * abbreviation string back to its constant.
 */
package ch.ipi.esv.util.blob;

public enum BinaryUnit {

  BYTE("byte") {
    @Override
    public long toByte(final long n) {
      return n;
    }

  },

  KIBIBYTE("KiB") {
    @Override
    public long toByte(final long n) {
      return KILO * n;
    }
  },

  MEBIBYTE("MiB") {
    @Override
    public long toByte(final long n) {
      return MEGA_BASE * n;
    }
  },

  GIBIBYTE("GiB") {
    @Override
    public long toByte(final long n) {
      return GIGA_BASE * n;
    }
  },

  TEBIBYTE("TiB") {
    @Override
    public long toByte(final long n) {
      // long multiplication wraps silently; the largest safe n here is 8388607, since 8388608 TiB
      // is 2^63 bytes.
      return TERA_BASE * n;
    }
  }, ;

  /**
   * KILO is 1024, MEGA_BASE 1048576, GIGA_BASE 1073741824 and TERA_BASE 1099511627776; the
   * constant bodies read them at call time, after class initialization.
   */
  private static final long KILO = 1024;
  private static final long MEGA_BASE = KILO * KILO;
  private static final long GIGA_BASE = MEGA_BASE * KILO;
  private static final long TERA_BASE = GIGA_BASE * KILO;

  private String abbreviation;

  private BinaryUnit(final String abbreviation) {
    this.abbreviation = abbreviation;
  }

  public String getAbbreviation() {
    return abbreviation;
  }

  public long toByte(final long number) {
    throw new AbstractMethodError();
  }

  /**
   * The match is exact and case-sensitive: "KiB" gives KIBIBYTE, while "kib" or null throws
   * IllegalArgumentException.
   */
  public static BinaryUnit valueOfAbbreviation(final String binaryUnitAbbreviation) {
    BinaryUnit binaryUnit = null;
    if (BYTE.abbreviation.equals(binaryUnitAbbreviation)) {
      binaryUnit = BYTE;
    } else if (KIBIBYTE.abbreviation.equals(binaryUnitAbbreviation)) {
      binaryUnit = KIBIBYTE;
    } else if (MEBIBYTE.abbreviation.equals(binaryUnitAbbreviation)) {
      binaryUnit = MEBIBYTE;
    } else if (GIBIBYTE.abbreviation.equals(binaryUnitAbbreviation)) {
      binaryUnit = GIBIBYTE;
    } else if (TEBIBYTE.abbreviation.equals(binaryUnitAbbreviation)) {
      binaryUnit = TEBIBYTE;
    } else {
      throw new IllegalArgumentException("Illegal binary unit abbreviation: " + binaryUnitAbbreviation);
    }
    return binaryUnit;
  }

}
