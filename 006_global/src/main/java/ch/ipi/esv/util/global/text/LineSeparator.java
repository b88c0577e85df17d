package ch.ipi.esv.util.global.text;

import org.apache.commons.lang3.CharUtils;

/** Constants and utilities to handle line separators. */
public class LineSeparator {

    public static final String CR = CharUtils.toString('\r');

    public static final String LF = CharUtils.toString('\n');

    /**
     * CRLF is the two-character sequence CR then LF; the methods below test it before the single
     * characters.
     */
    public static final String CRLF = CR + LF;


    private LineSeparator() {

        // nothing to do
    }


    /**
     * Replaces Windows/DOS-style and Macintosh-style line separators by Unix-style LFs.
     *
     * @param text to modify
     *
     * @return a new text where every occurrence of CR, LF, and CRLF is replaced by LF or the given text if no line
     *         separators were in the given text
     */
    public static String toUnixLineSeparators(final String text) {

        String cleanText = text;

        // CRLF must go before lone CR, otherwise "a\r\nb" would turn into "a\n\nb" instead of
        // "a\nb".
        if (cleanText.contains(CRLF)) {

            cleanText = cleanText.replaceAll(CRLF, LF);
        }

        // Any CR still present here stood alone, so it becomes LF as well.
        if (cleanText.contains(CR)) {

            cleanText = cleanText.replaceAll(CR, LF);
        }

        return cleanText;
    }


    /**
     * Replaces line separators with &lt;br/&gt; tags.
     * <p>Only the first kind of separator found (CRLF, then CR, then LF) is replaced.</p>
     *
     * @param text to modify
     *
     * @return a new text where the line separators are replaced by <b>&lt;br/&gt;</b> or the given text
     *         if no line separators were in the given text or {@code null} if the given text was {@code null}
     */
    public static String toHtmlLineSeparator(final String text) {

        String formattedText = null;
        // Same markup as HtmlConstants.BREAK_EMPTY.
        String htmlLineSeparator = "<br/>";

        if (text != null) {

            // Only the first kind found is replaced: in "a\r\nb\nc" the lone LF survives.
            if (text.contains(CRLF)) {

                formattedText = text.replaceAll(CRLF, htmlLineSeparator);

            } else if (text.contains(CR)) {

                formattedText = text.replaceAll(CR, htmlLineSeparator);

            } else if (text.contains(LF)) {

                formattedText = text.replaceAll(LF, htmlLineSeparator);

            } else {

                formattedText = text;
            }
        }

        return formattedText;
    }


    /**
     * Removes line separators.
     * <p>Line separators directly preceded by a non-white-space character get replaced by a space; all other line
     * separators are removed.</p>
     *
     * @param text to modify
     *
     * @return a new text where every occurrence of CR, LF or CRLF preceded by a non-whitespace character is replaced by
     *         a space or the given text if no line separators were in the given text or {@code null} if the given
     *         text was {@code null}
     */
    public static String toSingleLine(final String text) {

        // For example, "foo\nbar" becomes "foo bar", while "foo \nbar" becomes "foo bar" without
        // doubling the space.
        return replaceLineSeparators(text, " ");
    }


    /**
     * Removes line separators.
     * <p>Line separators directly preceded by a non-white-space character get replaced by the given replacement
     * string; all other line separators are removed. Only the first kind of separator found (CRLF, then CR, then LF)
     * is handled.</p>
     *
     * @param text        to modify
     * @param replacement to replace the line separator.
     *
     * @return a new text where every occurrence of CR, LF or CRLF preceded by a non-whitespace character is replaced by
     *         the replacement string or the given text if no line separators were in the given text or {@code null} if
     *         the given text was {@code null}
     */
    public static String replaceLineSeparators(final String text, final String replacement) {

        String formattedText = null;

        // The replacement goes through Matcher.replaceAll, so a '$' or '\' in it is read as group
        // syntax and must be escaped.
        if (text != null) {

            // Example with " ": in "foo\r\n bar \r\nbaz" the break after 'o' becomes a space and
            // the one after a space is dropped, giving "foo  bar baz".
            if (text.contains(CRLF)) {

                // insert replacement string between all non-whitespace characters followed by a CRLF line-break
                formattedText = text.replaceAll("(\\S)" + CRLF, "$1" + replacement);
                // remove all line-breaks that have not been replaced already. These are the line-breaks that were
                // directly preceded by a whitespace.
                formattedText = formattedText.replaceAll(CRLF, "");

            } else if (text.contains(CR)) {

                formattedText = text.replaceAll("(\\S)" + CR, "$1" + replacement);
                formattedText = formattedText.replaceAll(CR, "");

            } else if (text.contains(LF)) {

                formattedText = text.replaceAll("(\\S)" + LF, "$1" + replacement);
                formattedText = formattedText.replaceAll(LF, "");

            } else {

                formattedText = text;
            }
        }

        return formattedText;
    }
}
