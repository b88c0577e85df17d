package ch.ipi.esv.util.reflection.field;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Util class for conversion between enum name and field names (including
 * internationalization) names.
 */
public class FieldName {

	/**
	 * Das offizielle IP_TYPE für Trademark.
	 * 
	 */
	public static final String IP_TYPE_TM = "TM";

	/**
	 * Das offizielle IP_TYPE für Designs.
	 */
	public static final String IP_TYPE_DES = "DES";

	/**
	 * Das offizielle IP_TYPE für Patente.
	 */
	public static final String IP_TYPE_PAT = "PAT";

	/**
	 * Das offizielle IP_TYPE für Swiss Patente.
	 */
	public static final String IP_TYPE_CHP = "CHP";

	/**
	 * Das offizielle IP_TYPE für europäische Patente.
	 */
	public static final String IP_TYPE_EP = "EP";

	/**
	 * Das offizielle IP_TYPE für ergänzende Schutzzertifikate.
	 */
	public static final String IP_TYPE_SPC = "SPC";

	/**
	 * Used as the delimiter set of a StringTokenizer that returns delimiters, so every ASCII
	 * capital letter becomes a token of its own.
	 */
	private static final String UPPER_CASE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Common acronym words.
	 */
	private static final String[] ACRONYMS = new String[] { "2D", "3D", "BO", "CD", "CRL", "CSS", "DES", "DMS", "DTD",
			"DOM", "EOF", "EP", "GIF", "GUI", "GZIP", "HTML", "HTTP", "I18N", "ICC", "ID", "IIO", "IO", "IP", "IPI",
			"IPC", "ISO", "JAXB", "JAR", "JMX", "JPEG", "LDAP", "LGS", "OK", "ORB", "PAT", "PCT", "PK", "PNG", "RMI",
			"RSA", "RTF", "SAX", "SOAP", "SPC", "SQL", "SSL", "STAX", "TM", "UI", "UID", "URI", "URL", "UTF", "UTF8",
			"UTF16", "UUID", "VO", "VM", "XML", "XPATH", "ZIP" };

	private static final String TRADEMARK = "Trademark";

	private static final String PATENT = "Patent";

	private static final String SWISS_PATENT = "SwissPatent";

	private static final String EUROPEAN_PATENT = "EuropeanPatent";

	private static final String DESIGN = "Design";

	private static final String SPC = IP_TYPE_SPC;

	private static final String ESV_FIELD_PREFIX = "esv.field.";

	private static final String CONSTANT_WORD_SEPARATOR = "_";

	private static final char DOT = '.';

	/**
	 * Default field key prefix.
	 */
	private static final String I18N_DEFAULT_FIELD_PREFIX = ESV_FIELD_PREFIX + "common";

	/**
	 * Pattern for field constants, as for example REG_NUM, which are all upper case
	 * and separated by '_'. Names can contain uppercase characters, digits and '_',
	 * but they must start with an uppercase character and must not end with an '_'.
	 */
	private static final Pattern CONSTANT_PATTERN = Pattern.compile("^([A-Z]|[A-Z][A-Z0-9_]*[A-Z0-9])$");

	private static final String FIELDS_SUFFIX = "Fields";

	/**
	 * Built during static initialization after ACRONYMS is assigned. If declared above it, toSet
	 * would receive null and return an empty set.
	 */
	private static final Set<String> ACRONYM_SET = toSet(ACRONYMS);

	/**
	 * Map for IP types (TRADEMARK etc.) to corresponding IP acronyms (TM etc.).
	 */
	private static final Map<String, String> IP_ACRONYMS = new HashMap<String, String>();
	static {
		IP_ACRONYMS.put(DESIGN, IP_TYPE_DES);
		IP_ACRONYMS.put(TRADEMARK, IP_TYPE_TM);
		IP_ACRONYMS.put(PATENT, IP_TYPE_PAT);
		IP_ACRONYMS.put(SWISS_PATENT, IP_TYPE_CHP);
		IP_ACRONYMS.put(EUROPEAN_PATENT, IP_TYPE_EP);
		IP_ACRONYMS.put(SPC, IP_TYPE_SPC);
	}

	/**
	 * Map for IP types (TRADEMARK etc.) to corresponding IP prefixes (TM_ etc.).
	 */
	private static final Map<String, String> IP_PREFIXES = new HashMap<String, String>();
	static {
		IP_PREFIXES.put(DESIGN, IP_TYPE_DES + CONSTANT_WORD_SEPARATOR);
		IP_PREFIXES.put(TRADEMARK, IP_TYPE_TM + CONSTANT_WORD_SEPARATOR);
		IP_PREFIXES.put(PATENT, IP_TYPE_PAT + CONSTANT_WORD_SEPARATOR);
		IP_PREFIXES.put(SWISS_PATENT, IP_TYPE_CHP + CONSTANT_WORD_SEPARATOR);
		IP_PREFIXES.put(EUROPEAN_PATENT, IP_TYPE_EP + CONSTANT_WORD_SEPARATOR);
		IP_PREFIXES.put(SPC, IP_TYPE_SPC + CONSTANT_WORD_SEPARATOR);
	}

	/**
	 * Map for IP types (TRADEMARK etc.) to corresponding business object enums.
	 */
	private static final Map<String, String> IP_BUSINESS_OBJECTS;
	static {
		// Must run after the IP_ACRONYMS block, whose keys it reads. Values become "TrademarkBO",
		// "SwissPatentBO", "SPCBO" and so on.
		IP_BUSINESS_OBJECTS = new HashMap<String, String>(IP_ACRONYMS.size());
		for (String ipType : IP_ACRONYMS.keySet()) {
			IP_BUSINESS_OBJECTS.put(ipType, ipType + "BO");
		}
	}

	private FieldName() {
	}

	public static Set<String> getAcronymsSet() {
		return Collections.unmodifiableSet(ACRONYM_SET);
	}

	public static String[] getAcronymsArray() {
		// Returns a copy so callers cannot alter the shared acronym array.
		return Arrays.copyOfRange(ACRONYMS, 0, ACRONYMS.length);
	}

	public static boolean isAcronym(String word) {
		if (StringUtils.isEmpty(word)) {
			return false;
		}
		// Case-insensitive, so "xml" and "Xml" both match "XML".
		return ACRONYM_SET.contains(toUpperCase(word));
	}

	public static boolean isIPPrefix(String word) {
		if (StringUtils.isEmpty(word)) {
			return false;
		}
		// Matches only the bare acronyms TM, DES, PAT, CHP, EP and SPC, not the "TM_" style
		// prefixes.
		return IP_ACRONYMS.values().contains(toUpperCase(word));
	}

	/**
	 * Splits the fieldConstant name into words.
	 * 
	 * @param fieldConstant
	 * @param acronyms
	 * @return the list of words of the field name
	 */
	public static List<String> splitFieldName(String fieldConstant, String... acronyms) {
		// After this check the name is non-null, uppercase, and starts with a letter.
		checkConstant(fieldConstant);

		List<String> fieldWords = new ArrayList<String>();
		Set<String> acronymSet = toSet(acronyms);

		// Split the name into words
		String[] words = fieldConstant.split(CONSTANT_WORD_SEPARATOR);

		for (String word : words) {
			// Acronyms match exactly, word by word, and every other word is lowercased. Example:
			// "IP_TYPE" with acronym "IP" gives ["IP", "type"], and without it ["ip", "type"].
			if (acronymSet.contains(word)) {
				fieldWords.add(word);
			} else {
				fieldWords.add(toLowerCase(word));
			}
		}

		return fieldWords;
	}

	/**
	 * Splits the field name into words (camelCase format).
	 * 
	 * @param fieldName
	 * @return the list of words of the field name
	 */
	public static List<String> splitCamelCaseFieldName(String fieldName) {
		if (fieldName == null) {
			throw new IllegalArgumentException("No field name specified");
		}

		List<String> fieldWords = new ArrayList<String>();

		StringTokenizer tokenizer = new StringTokenizer(fieldName, UPPER_CASE_ALPHABET, true);
		// Zero tokens happens only for an empty name, which yields a single empty word.
		if (tokenizer.countTokens() == 0) {
			fieldWords.add(fieldName);
		} else {
			String word = "";
			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				// A token that is one capital letter starts a new word. Example: "regNum" gives
				// tokens "reg", "N", "um" and the words ["reg", "Num"]. A leading capital adds an
				// empty first word ("RegNum" gives ["", "Reg", "Num"]). Consecutive capitals split
				// into single letters ("getURL" gives ["get", "U", "R", "L"]).
				if (StringUtils.isAlpha(token) && token.equals(token.toUpperCase(Locale.ENGLISH))) {
					fieldWords.add(word);
					word = token;
				} else {
					word += token;
				}
			}
			if (StringUtils.isNotEmpty(word)) {
				fieldWords.add(word);
			}
		}

		return fieldWords;
	}

	public static String toFieldName(String fieldConstant) throws IllegalArgumentException {
		// The cast selects the varargs overload with a null array, which toSet turns into an empty
		// acronym set.
		return toFieldName(fieldConstant, (String[]) null);
	}

	public static String toFieldNameWithAcronyms(String fieldConstant) throws IllegalArgumentException {
		return toFieldName(fieldConstant, ACRONYMS);
	}

	public static String toFieldName(String fieldConstant, String... acronyms) throws IllegalArgumentException {
		List<String> words = splitFieldName(fieldConstant, acronyms);

		StringBuilder newFieldName = new StringBuilder();
		boolean firstWord = true;
		for (String word : words) {
			String fieldNameToUse = null;
			// An all-uppercase first word, which is an acronym kept by splitFieldName, is
			// lowercased. Later words are capitalized, and acronyms among them stay whole.
			// Example: with ACRONYMS, "ID_REG_NUM" gives "idRegNum" and "REG_ID" gives "regID".
			if (firstWord && isUppercase(word)) {
				fieldNameToUse = toLowerCase(word);
			} else {
				fieldNameToUse = word;
			}
			if (firstWord) {
				newFieldName.append(fieldNameToUse);
				firstWord = false;
			} else {
				newFieldName.append(StringUtils.capitalize(fieldNameToUse));
			}
		}

		return newFieldName.toString();
	}

	public static String toFieldName(Enum<?> field) throws IllegalArgumentException {
		return toFieldName(field, (String[]) null);
	}

	public static String toFieldName(Enum<?> field, String... acronyms) throws IllegalArgumentException {
		// Uses toString(), not name(). An enum that overrides toString must still return a value
		// accepted by checkConstant.
		return toFieldName(field.toString(), acronyms);
	}

	public static String toFieldNameWithAcronyms(Enum<?> field) throws IllegalArgumentException {
		return toFieldName(field.toString(), ACRONYMS);
	}

	public static String toFieldName(Method accessorMethod) throws IllegalArgumentException {
		String methodName = accessorMethod.getName();
		String name = null;

		// Prefixes are tested in the order get, is, set. Example: getRegNum gives "regNum" and
		// getX gives "x".
		if (methodName.startsWith("get")) {
			name = methodName.substring("get".length());
		} else if (methodName.startsWith("is")) {
			name = methodName.substring("is".length());
		} else if (methodName.startsWith("set")) {
			name = methodName.substring("set".length());
		} else {
			throw new IllegalArgumentException("Invalid method " + accessorMethod + ", is not an accessor method");
		}

		if (name.length() == 1) {
			// X -> x
			name = name.toLowerCase(Locale.ENGLISH);
		} else {
			// RegNum -> regNum
			name = name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
		}

		return name;
	}

	public static String toFieldDescription(String fieldConstant) throws IllegalArgumentException {
		return toFieldDescription(fieldConstant, (String[]) null);
	}

	public static String toFieldDescriptionWithAcronyms(String fieldConstant) throws IllegalArgumentException {
		return toFieldDescription(fieldConstant, ACRONYMS);
	}

	public static String toFieldDescription(String fieldConstant, String... acronyms) throws IllegalArgumentException {
		// Example: "REG_NUM" gives "reg num", and with acronyms "IP_TYPE" gives "IP type".
		return StringUtils.join(splitFieldName(fieldConstant, acronyms), " ");
	}

	/**
	 * Converts the given field to an i18n-key according to the field enum name.
	 * <p>
	 * Examples:
	 * <p>
	 * <code>
	 * CaseFields.FILE -> esv.field.common.case.file
	 * <p>
	 * PatentFields.PAT_REG_NUM -> esv.field.pat.reg.num
	 * <p>
	 * DesignFields.SWITZERLAND_DESIGN_NUM -> esv.field.des.switzerland.design.num
	 * </code>
	 * 
	 * @param field the enum field
	 * @return the i18n field name
	 */
	public static String toI18NKey(Enum<?> field) throws IllegalArgumentException {
		if (field == null) {
			throw new IllegalArgumentException("Field must not be null");
		}

		String fieldEnumName = field.toString();
		checkConstant(fieldEnumName);
		String enumName = field.getClass().getSimpleName(); // name of the example class: PatentFields or OwnerContactBO
		enumName = StringUtils.removeEnd(enumName, FIELDS_SUFFIX); // cut Fields: Patent or Case
		// IP types are tried in the order Trademark, Patent, Design, SPC, and the first match
		// wins. SwissPatent and EuropeanPatent are not tried here. On a match the field's own IP
		// prefix is stripped once. Example: PatentFields.PAT_REG_NUM gives stub "esv.field.pat"
		// and field part "REG_NUM".
		StringBuilder newFieldName = getKeyStub(enumName, TRADEMARK);
		if (newFieldName != null) {
			fieldEnumName = StringUtils.removeStart(fieldEnumName, IP_PREFIXES.get(TRADEMARK));
		} else {
			newFieldName = getKeyStub(enumName, PATENT);
			if (newFieldName != null) {
				fieldEnumName = StringUtils.removeStart(fieldEnumName, IP_PREFIXES.get(PATENT));
			} else {
				newFieldName = getKeyStub(enumName, DESIGN);
				if (newFieldName != null) {
					fieldEnumName = StringUtils.removeStart(fieldEnumName, IP_PREFIXES.get(DESIGN));
				} else {
					newFieldName = getKeyStub(enumName, SPC);
					if (newFieldName != null) {
						fieldEnumName = StringUtils.removeStart(fieldEnumName, IP_PREFIXES.get(SPC));
					}
				}
			}
		}

		// A business-object enum replaces any stub built above but keeps the field part already
		// stripped. The class name without "BO" is appended as one lowercased word. Example:
		// SwissPatentBO.REG_NUM gives "esv.field.chp.swisspatent.reg.num".
		if (IP_BUSINESS_OBJECTS.containsValue(enumName)) {
			// field describes an IP business object
			newFieldName = new StringBuilder();
			newFieldName.append(ESV_FIELD_PREFIX);

			// Values are distinct, so at most one acronym is appended.
			for (Map.Entry<String, String> entry : IP_BUSINESS_OBJECTS.entrySet()) {
				if (entry.getValue().equals(enumName)) {
					// field of an IP business object
					String ipAcronym = IP_ACRONYMS.get(entry.getKey());
					newFieldName.append(toLowerCase(ipAcronym));
				}
			}
			appendStrings(newFieldName, StringUtils.removeEnd(enumName, "BO"));
		}

		if (newFieldName == null) {
			// enum field is a normal one
			newFieldName = new StringBuilder(I18N_DEFAULT_FIELD_PREFIX);
			appendStrings(newFieldName, StringUtils.splitByCharacterTypeCamelCase(enumName));
		}

		appendStrings(newFieldName, fieldEnumName.split(CONSTANT_WORD_SEPARATOR));
		return newFieldName.toString();
	}

	public static void checkConstant(String fieldConstant) {
		if (fieldConstant == null) {
			throw new IllegalArgumentException("Field constant name must not be null");
		} else if (!CONSTANT_PATTERN.matcher(fieldConstant).matches()) {
			throw new IllegalArgumentException("Invalid format for field constant name ");
		}
	}

	private static StringBuilder getKeyStub(String enumName, String ipType) {
		String cleanEnumName = enumName;

		List<String> fieldsPrefixes = new ArrayList<String>();
		fieldsPrefixes.add(ipType);
		fieldsPrefixes.add(toCapitalizedWord(IP_ACRONYMS.get(ipType)));
		for (String fieldsPrefix : fieldsPrefixes) {
			int fieldsPrefixLength = fieldsPrefix.length();
			// The full type name is tried before the capitalized acronym ("Tm", "Pat", "Des",
			// "Spc"). A prefix counts only when followed by an uppercase letter or the end of the
			// name. So "TmCase" matches "Tm" but "Tmx" does not.
			if (cleanEnumName.startsWith(fieldsPrefix) && (cleanEnumName.length() == fieldsPrefixLength
					|| Character.isUpperCase(cleanEnumName.charAt(fieldsPrefixLength)))) {
				// e.g. Patent or TmCase
				cleanEnumName = cleanEnumName.substring(fieldsPrefixLength);
				break;
			}
		}
		// A match removes at least two characters, so equality means no prefix matched.
		if (enumName.equals(cleanEnumName)) {
			// enum class name does not have IP prefix
			return null;
		}

		// enum class name has an IP prefix
		StringBuilder newFieldName = new StringBuilder();
		newFieldName.append(ESV_FIELD_PREFIX);
		// TM, PAT, ...
		newFieldName.append(toLowerCase(IP_ACRONYMS.get(ipType)));

		// enum class name without IP prefix
		appendStrings(newFieldName, StringUtils.splitByCharacterTypeCamelCase(cleanEnumName));
		// Example: "TmCase" gives "esv.field.tm.case". "Patent" alone gives "esv.field.pat",
		// because an empty rest splits into no words.
		return newFieldName;
	}

	private static void appendStrings(StringBuilder stringBuilder, String... words) {
		for (String word : words) {
			// Each word gets a leading dot, so the builder must already hold a prefix that has no
			// trailing dot.
			stringBuilder.append(DOT);
			stringBuilder.append(toLowerCase(word));
		}
	}

	private static Set<String> toSet(String... strings) {
		Set<String> acronymSet = new HashSet<String>();
		// Null or empty input gives an empty set, meaning no acronyms.
		if (strings != null && strings.length > 0) {
			for (String acronym : strings) {
				acronymSet.add(acronym);
			}
		}
		return acronymSet;
	}

	private static boolean isUppercase(String string) {
		return toUpperCase(string).equals(string);
	}

	/**
	 * A fixed English locale keeps case mapping independent of the default locale, which could
	 * otherwise change keys and acronym matches.
	 */
	private static String toLowerCase(String string) {
		return string.toLowerCase(Locale.ENGLISH);
	}

	private static String toUpperCase(String string) {
		return string.toUpperCase(Locale.ENGLISH);
	}

	private static String toCapitalizedWord(String string) {
		return StringUtils.capitalize(toLowerCase(string));
	}

}
