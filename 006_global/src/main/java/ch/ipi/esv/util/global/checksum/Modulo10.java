package ch.ipi.esv.util.global.checksum;

import org.apache.commons.lang3.Validate;

public class Modulo10
{
	private static final String FORMAT_PATTERN = "\\d+";
	private static final int MIN_LENGTH_WITHOUT_CHECKSUM = 1;
	private static final int MIN_LENGTH_WITH_CHECKSUM = 2;
	private static final int FACTOR = 2;
	private static final int EVEN_LENGTH = 2;
	private static final int NINE = 9;
	private static final int TEN = 10;

	private Modulo10()
	{
	}

	/**
	 * Calculates the checksum for a Modulo 10 algorithm.
	 *
	 *
	 * @param numericText
	 * 		numeric value
	 *
	 * @return the checksum, a number between 0 and 9
	 */
	public static short getChecksum(String numericText)
	{

		validate(numericText, false);

		short checksum = 0;
		// Doubling starts on the first digit when the length is odd, so the rightmost digit is
		// always doubled.
		boolean multiply = (numericText.length() % EVEN_LENGTH != 0);

		for (int i = 0; i < numericText.length(); i++)
		{
			char character = numericText.charAt(i);
			short value = Short.valueOf(String.valueOf(character));
			if (multiply)
			{
				value = (short) (value * FACTOR);
			}
			// A doubled digit from 10 to 18 becomes its digit sum. For example, 7 * 2 = 14 becomes
			// 5.
			if (value > NINE)
			{
				value = (short) (value - NINE);
			}
			checksum += value;

			multiply = !multiply;
		}

		// For example, a sum of 27 gives 10 - 7 = 3. A sum of 30 gives 10, which is then mapped to
		// 0.
		short checkDigit = (short) (TEN - checksum % TEN);

		if (checkDigit == TEN)
		{
			checkDigit = 0;
		}

		return checkDigit;
	}

	/**
	 * Adds the checksum for a Modulo 10 algorithm at the end of the given numeric text.
	 *
	 *
	 * @param numericText
	 * 		numeric value
	 *
	 * @return the numeric value extended by the calculated checksum, a number between 0 and 9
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
	 * 		numeric value with a Modulo 10 checksum appended at the end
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
	 * Splits off the checksum for a Modulo 10 algorithm.
	 *
	 *
	 * @param numericText
	 * 		numeric value with a Modulo 10 checksum appended at the end
	 *
	 * @return the numeric value without the Modulo 10 checksum, and the checksum
	 */
	public static String[] splitChecksum(String numericText)
	{

		validate(numericText, true);

		int lastCharacterIndex = numericText.length() - 1;
		// The check digit is always exactly the last character.
		return new String[]{ numericText.substring(0, lastCharacterIndex),
				numericText.substring(lastCharacterIndex) };
	}

	/**
	 * Throws NullPointerException for null and IllegalArgumentException for input that is too
	 * short or contains non-digits. Text with a check digit needs at least two digits.
	 */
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
