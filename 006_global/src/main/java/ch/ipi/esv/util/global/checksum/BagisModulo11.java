/*
 * Derives a single-digit check value from the Modulo11 weighted digit sum, folding a remainder of
 * 10 down to 0.
 */
package ch.ipi.esv.util.global.checksum;

public class BagisModulo11
{
	private static final int BAGIS_REMAINDER = 9;
	private static final int BAGIS_DIFFERENCE = 10;

	private BagisModulo11()
	{
	}

	public static short getChecksum(String numericText)
	{
		long rawChecksum = Modulo11.getRawChecksum(numericText);

		long remainder = rawChecksum % Modulo11.MODULO_11_BASE;
		// Only a remainder of 10 changes, becoming 0; remainders 0 to 9 are returned unchanged.
		if (remainder > BAGIS_REMAINDER)
		{
			remainder = remainder - BAGIS_DIFFERENCE;
		}

		return (short) remainder;
	}

}
