package ch.ipi.esv.util.io.file;

import ch.ipi.esv.util.global.charset.CharacterSet;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

/**
 * Replace strings in files.
 */
public class FileStringReplacer {

	private FileStringReplacer() {
		// prevent instantiation
	}

	/**
	 * Replaces strings conform the given regular expression in the given source file with that replacement within the destination file.
	 *
	 * @param source         the source file to be examined for replacements.
	 * @param characterSet   the {@link CharacterSet} used by the source and destination file.
	 * @param destination    the destination file which will include all the replacements.
	 * @param pattern        the regular expression.
	 * @param replacement    this replaces all strings conform to the regular expression.
	 * @param replaceAll     <code>true</code>: replace all occurrences with the given replacement, <code>false</code> replace at most one occurrence pattern.
	 * @return the number of replacements done.
	 */
	public static int replaceString(File source, CharacterSet characterSet, File destination, String pattern, String replacement, boolean replaceAll) {
		// The listener's counter is read only after the whole file has been processed.
		RegexLineListener lineListener = new RegexLineListener(pattern, replacement, replaceAll);
		replaceString(source, characterSet, destination, lineListener);
		return lineListener.getCounter();
	}

	/**
	 * Replaces strings conform the given regular expression in the given source file with that replacement within the destination file (all occurrences).
	 * This method is identical to <code>replaceString(File source, CharacterSet characterSet, File destination, String pattern, String replacement, true)</code>
	 *
	 * @param source       the source file to be examined for replacements.
	 * @param characterSet the {@link CharacterSet} used by the source and destination file.
	 * @param destination  the destination file which will include all the replacements.
	 * @param pattern      the regular expression.
	 * @param replacement  this replaces all strings conform to the regular expression.
	 * @return the number of replacements done.
	 */
	public static int replaceString(File source, CharacterSet characterSet, File destination, String pattern, String replacement) {
		return replaceString(source, characterSet, destination, pattern, replacement, true);
	}

	/**
	 * Applies a set of pattern-replacement variables to the content of the source and places the result within the destination file. The keys are
	 * case-sensitive.
	 *
	 * @param source       the source file to be examined for replacements.
	 * @param characterSet the {@link CharacterSet} used by the source and destination file.
	 * @param destination  the destination file which will include all the replacements.
	 * @param variables    the strings to be replaced.
	 * @param useAntNotation <code>true</code> the variables put into the parameter 'variables' are in the 'ant' notation for variables,
	 *                      <code>false</code> the variables are plain strings within the source file
	 */
	public static void replaceString(File source, CharacterSet characterSet, File destination, Map<String, Object> variables, boolean useAntNotation) {
		VariableLineListener lineListener = new VariableLineListener(variables, useAntNotation);
		replaceString(source, characterSet, destination, lineListener);
	}

	// "listener pattern" for easy patching text files
	public static void replaceString(File source, CharacterSet characterSet, File destination, FileStringReplacer.LineListener... lineListeners) {
		// The same charset is used for reading and for writing.
		String characterSetString = characterSet.toString();

		// Source and destination must be different files, because opening the FileOutputStream
		// empties the destination before any line is read.
		try (FileInputStream fileInputStream = new FileInputStream(source);
			 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, characterSetString);
			 BufferedReader fileReader = new BufferedReader(inputStreamReader);
			 FileOutputStream fileOutputStream = new FileOutputStream(destination);
			 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, characterSetString);
			 BufferedWriter fileWriter = new BufferedWriter(outputStreamWriter)) {
			// readLine strips line terminators. Every line, the last one included, is written back
			// with the platform separator.
			for (String line = fileReader.readLine(); line != null; line = fileReader.readLine()) {
				String outputLine = line;
				// Listeners run in array order, and each one sees the previous result. A null
				// return leaves the line unchanged.
				for (LineListener lineListener : lineListeners) {
					String replacement = lineListener.replaceLine(outputLine);
					if (replacement != null) {
						outputLine = replacement;
					}
				}
				fileWriter.write(outputLine);
				fileWriter.write(SystemUtils.LINE_SEPARATOR);
			}
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	// the listener which searches the lines of a text file for
	// regular expression patterns. All lines matching that regular expression must be replaced
	private static class RegexLineListener implements LineListener {

		/**
		 * Holds state across lines, so one instance serves exactly one file pass.
		 */
		private int counter = 0;

		private String pattern;

		private Pattern linePattern;

		private String replacement;

		private boolean replaceAll;

		/**
		 * Constructor.
		 *
		 * @param pattern     the string-pattern that should be found
		 * @param replacement the string which should be the replacement
		 * @param replaceAll  true: replaces all occurrences with the given replacement, false replace at most one occurrence pattern.
		 */
		public RegexLineListener(String pattern, String replacement, boolean replaceAll) {
			this.pattern = pattern;
			// Compiled once, so an invalid pattern fails at construction with
			// PatternSyntaxException.
			this.linePattern = Pattern.compile(this.pattern);
			this.replacement = replacement;
			this.replaceAll = replaceAll;
		}

		@Override
		public String replaceLine(String line) {
			String outputLine = line;

			if (replaceAll) {
				Matcher matcher = linePattern.matcher(line);
				StringBuffer output = new StringBuffer();
				while (matcher.find()) {
					// '$' and '\' in the replacement are read as group references and escapes,
					// here and in replaceFirst.
					matcher.appendReplacement(output, replacement);
					counter++;
				}
				matcher.appendTail(output);
				outputLine = output.toString();
			} else {
				// Once a replacement has been made, every later line passes through unchanged.
				if (counter == 0) {
					// only the first matching line counts as the single replacement
					Matcher matcher = linePattern.matcher(outputLine);
					if (matcher.find()) {
						outputLine = matcher.replaceFirst(replacement);
						counter++;
					}
				}
			}

			// A match replaced by identical text is still counted, yet the line is reported as
			// unchanged.
			return outputLine.equals(line) ? null : outputLine;
		}

		/**
		 * Return the counter value
		 * @return the counter
		 */
		public int getCounter() {
			return counter;
		}
	}

	// the listener which modifies a text file. Contains a set of pattern-replacement strings
	private static class VariableLineListener implements LineListener {
		// default prefix for replacement variables in a text file (conform to ANT replacement variable syntax)
		private static final String ANT_SUFFIX = "}";
		private static final String ANT_PREFIX = "${";

		private Map<String, Object> variables;

		/**
		 * Constructor.
		 *
		 * @param variables    a map containing the pairs with the strings to search and the strings to replace.
		 * @param useAntNotation use ant-notation for the replacement variables (every pattern starts with ${ and ends with }). Every key which has a preceding '${'
		 *            is assumed to have a consecutive '}' at its end. ({@code true}) or do not (@(code false)).
		 */
		public VariableLineListener(Map<String, Object> variables, boolean useAntNotation) {
			// Keys are copied and rewritten once here, so later changes to the caller's map have
			// no effect.
			this.variables = new HashMap<>(variables
				.size());
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				// Keys already starting with "${" are kept as they are. For example, "name"
				// becomes "${name}".
				if (useAntNotation && !key.startsWith(ANT_PREFIX)) {
					key = ANT_PREFIX + key + ANT_SUFFIX;
				}
				this.variables.put(key, value);
			}
		}

		@Override
		public String replaceLine(String line) {
			String outputLine = line;
			// HashMap order is unspecified. If one value contains another key, the result depends
			// on that order.
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				String key = entry.getKey();
				// A null value is written as "null".
				String value = String.valueOf(entry.getValue());

				// Literal replacement; regex characters in the key have no special meaning.
				outputLine = outputLine.replace(key, value);
			}
			return outputLine.equals(line) ? null : outputLine;
		}
	}

	/**
	 * Interface for the implementation of the "listener pattern" used for patching text files.
	 */
	public interface LineListener {

		/**
		 * PAtches the given line with the output line.
		 *
		 * @param line the input line.
		 * @return the output line or <code>null</code> if no replacement was done.
		 */
		String replaceLine(String line);
	}

}
