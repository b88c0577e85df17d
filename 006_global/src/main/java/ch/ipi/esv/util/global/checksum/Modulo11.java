package ch.ipi.esv.util.global.checksum;

import org.apache.commons.lang3.Validate;

public class Modulo11
{
	final static int MODULO_11_BASE = 11;
	private final static int MODULO_11_MAX_FACTOR = 7;

	private final static int MODULO_11_MIN_FACTOR = 2;

	private static final String FORMAT_PATTERN = "\\d+";
	private static final int MIN_LENGTH_WITHOUT_CHECKSUM = 1;
	private static final int MIN_LENGTH_WITH_CHECKSUM = 2;

	private Modulo11()
	{
	}

	/**
	 * Calculates the checksum for a Modulo 11 algorithm.
	 *
	 *
	 * @param numericText
	 * 		numeric value
	 *
	 * @return the checksum, a number between 0 and 10
	 */
	public static short getChecksum(String numericText)
	{
		// Returns 0 for remainder 0 and 11 minus the remainder otherwise, so the result ranges
		// from 0 to 10. A checksum of 10 is appended as two characters.
		long rawChecksum = getRawChecksum(numericText);
		long remainder = (rawChecksum % MODULO_11_BASE);

		if (remainder == 0)
		{
			return 0;
		}
		else
		{
			return (short) (MODULO_11_BASE - remainder);
		}
	}

	/**
	 * Weights run 2, 3, 4, 5, 6, 7, 2, ... starting from the rightmost digit. For example, "123"
	 * gives 3*2 + 2*3 + 1*4 = 16.
	 */
	static long getRawChecksum(String numericText)
	{
		validate(numericText, false);
		String[] characters = numericText.split("");
		int factor = MODULO_11_MIN_FACTOR;
		long rawChecksum = 0;

		// begin with last value left
		for (int i = characters.length - 1; i >= 0; i--)
		{
			String character = characters[i];
			// Skips any empty element that split("") may produce.
			if (character.length() > 0)
			{
				// calculate sum
				int additional = factor * Short.valueOf(character);
				rawChecksum += additional;

				// iterate 2 to 7
				factor++;
				if (factor > MODULO_11_MAX_FACTOR)
				{
					factor = MODULO_11_MIN_FACTOR;
				}
			}
		}

		return rawChecksum;
	}

	/**
	 * Adds the checksum for a Modulo 11 algorithm at the end of the given numeric text.
	 *
	 *
	 * @param numericText
	 * 		numeric value
	 *
	 * @return the numeric value extended by the calculated checksum, a number between 0 and 10
	 */
	public static String addChecksum(String numericText)
	{
		validate(numericText, false);
		return numericText + getChecksum(numericText);
	}

	/**
	 * Checks if the checksum of the given numeric text is correct.
	 *
	 *
	 * @param numericText
	 * 		numeric value with a Modulo 11 checksum appended at the end
	 *
	 * @return true if the checksum is correct.
	 */
	public static boolean isValidChecksum(String numericText)
	{
		validate(numericText, true);
		String[] splitChecksum = splitChecksum(numericText);
		short expectedChecksum = Short.valueOf(splitChecksum[1]);
		short computedChecksum = getChecksum(splitChecksum[0]);
		return expectedChecksum == computedChecksum;
	}

	/**
	 * Splits off the checksum for a Modulo 11 algorithm.
	 *
	 *
	 * @param numericText
	 * 		numeric value with a Modulo 11 checksum appended at the end
	 *
	 * @return the numeric value without the Modulo 11 checksum, and the checksum
	 */
	public static String[] splitChecksum(String numericText)
	{
		validate(numericText, true);
		// A trailing "10" counts as the checksum only if the prefix really computes to 10. For
		// example, "6" gives 12 % 11 = 1, so its checksum is 10, and "610" splits into "6" and
		// "10".
		int checksumLength = numericText.length() > 2 && numericText.endsWith("10")
				&& getChecksum(numericText.substring(0, numericText.length() - 2)) == 10 ? 2 : 1;
		int lastCharacterIndex = numericText.length() - checksumLength;
		return new String[]{ numericText.substring(0, lastCharacterIndex),
				numericText.substring(lastCharacterIndex) };

	}

	static void validate(String numericText, boolean containsChecksum)
	{
		Validate.notNull(numericText);

		final int minLength = containsChecksum ? MIN_LENGTH_WITH_CHECKSUM :
				MIN_LENGTH_WITHOUT_CHECKSUM;

		Validate.isTrue(numericText.length() >= minLength,
				"Numeric text has invalid length");
		Validate.isTrue(numericText.matches(FORMAT_PATTERN),
				"Numeric text must contain only numbers");
	}

}
