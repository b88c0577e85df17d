package ch.ipi.esv.util.io.crypto;

import java.util.Map;
import java.util.SortedMap;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class for creation of SHA512 hashcodes
 */
public class SHA512Hashcode {

	private SHA512Hashcode() {
		// private constructor
	}

	/**
	 * Creates for a given parameter map and passphrase a SHA512 hashcode
	 *
	 * @param parameterMap the parameter map to build the hashcode
	 * @param passphrase   the passphrase to be included in the hashcode
	 * @return the created hashcode, or null if no hashcode could be created
	 */
	@CheckForNull
	public static String createFromParameterMap(SortedMap<String, String> parameterMap, String passphrase) {
		// Returns null for a null or empty map or an empty passphrase.
		if (parameterMap != null && !parameterMap.isEmpty() && !StringUtils.isEmpty(passphrase)) {
			StringBuffer paymentValues = new StringBuffer();
			// A SortedMap iterates in key order, so equal content always gives the same hash.
			// Entries with a null or empty value are left out, key included. For example, {a=1,
			// b=, c=3} with passphrase p hashes "a=1pc=3p".
			for (Map.Entry<String, String> parameter : parameterMap.entrySet()) {
				if (parameter.getValue() != null && !parameter.getValue().isEmpty()) {
					paymentValues.append(parameter.getKey());
					paymentValues.append("=");
					paymentValues.append(parameter.getValue());
					paymentValues.append(passphrase);
				}
			}
			// Lower-case hex, 128 characters long.
			return DigestUtils.sha512Hex(paymentValues.toString());
		} else {
			return null;
		}
	}

	/**
	 * Validates creates for a given parameter map and passphrase a SHA512 Hashcode and compares it with a given one.
	 *
	 * @param parameterMap the parameter map to build the hashcode
	 * @param hashcode     the hashcode to be validated
	 * @param passphrase   the passphrase to be included in the hashcode
	 * @return true if the given hashcode equals the newly created hashcode, false otherwise
	 */
	@CheckReturnValue
	public static boolean validateHashcode(SortedMap<String, String> parameterMap, String hashcode, String passphrase) {
		if (parameterMap == null || parameterMap.isEmpty() || StringUtils.isEmpty(passphrase) || StringUtils.isEmpty(hashcode)) {
			return false;
		} else {
			String expectedHashcode = createFromParameterMap(parameterMap, passphrase);
			// Ignoring case also accepts upper-case hex.
			return expectedHashcode != null ? expectedHashcode.equalsIgnoreCase(hashcode) : false;
		}
	}
}
