package ch.ipi.esv.util.type.text;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.WillClose;

/** Splits text into tokens. */
public final class Tokenizers {

  private Tokenizers() {}

  /**
   * Tokenizes {@code input} into symbols, quoted strings (one token each, quotes included) and the
   * {@code open}/{@code close} characters (one token each, even when glued to a symbol). Whitespace separates symbols.
   * The scanner is closed once all tokens are read.
   */
  @Nonnull public static Iterator<String> tokenizeSymbolsAndQuotedStrings(@WillClose final Scanner input, char open, char close) {
    // Quoted so that regex metacharacters such as '(' match literally.
    final String o = Pattern.quote(String.valueOf(open));
    final String c = Pattern.quote(String.valueOf(close));
    // A quote always starts a quoted token, and a symbol ends at whitespace, a quote, open or
    // close, so "a(b" gives three tokens.
    final Pattern token = Pattern.compile("'[^']*'|\"[^\"]*\"|" + o + '|' + c + "|(?:(?!" + o + '|' + c + ")[^\\s'\"])+");
    return new AbstractIterator<String>() {
      @Override protected String computeNext() {
        // Horizon 0 searches all remaining input and skips characters that match no alternative,
        // such as an unclosed quote.
        final String next = input.findWithinHorizon(token, 0);
        if (next == null) {
          // The scanner is closed at the end, so callers must not close it.
          input.close();
          return endOfData();
        }
        return next;
      }
    };
  }
}
