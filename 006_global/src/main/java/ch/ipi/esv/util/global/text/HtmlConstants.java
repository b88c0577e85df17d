/*
 * Holds HTML tag strings as interface constants; the paired tags have a matching _CLOSE constant.
 */
package ch.ipi.esv.util.global.text;

/**
 * Common HTML tags.
 */
public interface HtmlConstants {

    String BREAK = "<br>";

    /**
     * Self-closing break, the same text toHtmlLineSeparator inserts.
     */
    String BREAK_EMPTY = "<br/>";

    String PARAGRAPH = "<p>";

    String PARAGRAPH_EMPTY = "<p/>";

    String STRONG = "<strong>";

    String STRONG_CLOSE = "</strong>";

    String BOLD = "<b>";

    String BOLD_CLOSE = "</b>";

    String HEADER_1 = "<h1>";

    String HEADER_1_CLOSE = "</h1>";

}
