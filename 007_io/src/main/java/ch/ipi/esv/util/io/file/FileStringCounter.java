package ch.ipi.esv.util.io.file;

import ch.ipi.esv.util.global.charset.CharacterSet;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Counter of strings in files.
 */
public class FileStringCounter {

    private FileStringCounter() {
        // prevent instantiation
    }

    /**
     * Returns the number of occurrences of the given string in that file.
     *
     * @param file         the file considered for counting.
     * @param characterSet the {@link CharacterSet} used by the file.
     * @param string       the needle to be found in the file.
     * @return the number of occurrences of the given string in that file.
     */
    public static int findString(File file, CharacterSet characterSet, String string) {
        if (file == null || !file.exists() || !file.canRead()) {
            throw new IllegalArgumentException("Non-existing or non-readable file");
        }
        if (characterSet == null) {
            throw new IllegalArgumentException("No character set given");
        }
        if (StringUtils.isEmpty(string)) {
            throw new IllegalArgumentException("No search String given");
        }

        int counter = 0;
        // The toString() value is passed to the reader as the charset name.
        String characterSetString = characterSet.toString();

        try (FileInputStream fileInputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, characterSetString);
             BufferedReader fileReader = new BufferedReader(inputStreamReader)) {
            // Matching is done per line, so an occurrence spanning a line break is never counted.
            // Matches do not overlap: "aa" occurs once in "aaa".
            for (String line = fileReader.readLine(); line != null; line = fileReader.readLine()) {
                counter += StringUtils.countMatches(line, string);
            }
        } catch (IOException e) {
            // The IOException reaches the caller wrapped in a RuntimeException.
            throw Throwables.propagate(e);
        }

        return counter;
    }
}
