package ch.ipi.esv.util.global.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Enumeration defining the supported characters/encoding of the applications.
 */
public enum CharacterSet {

  /** Extended Latin-1 character set including the Euro character.*/
  ISO_8859_15 (CharacterSet.ISO_8859_15_CHAR),

  /** Classical Latin-1 character set.*/
  ISO_8859_1 (CharacterSet.ISO_8859_1_CHAR),

  /** UTF-8 character set.*/
  UTF_8 (CharacterSet.UTF_8_CHAR);

  private static final String ISO_8859_15_CHAR = "ISO-8859-15";

  private static final String ISO_8859_1_CHAR = "ISO-8859-1";

  private static final String UTF_8_CHAR = "UTF-8";

  private static final int NUM_OF_INVALID_CHARACTERS = 65;
  private static final char[] INVALID_CHARACTERS = new char[NUM_OF_INVALID_CHARACTERS];
  static {
    int index = 0;
    // 0x00 to 0x1f except CR (0x0d) and LF (0x0a), which stay valid; tab is included.
    for (int i=0x0; i<=0x1f; i++) {
      //Add all control character except CR and LF tag
      if (i!=0x0d  && i!= 0x0a) {
        INVALID_CHARACTERS[index] = (char)i;
        index++;
      }
    }
    //Add another block
    for (int i=0x7f; i<=0x9f; i++) {
      // Continues where the first loop stopped, adding DEL and 0x80 to 0x9f.
      INVALID_CHARACTERS[index] = (char)i;
      index++;
    }
  }

  private String characterSet;

  private Charset charset;

  private CharacterSet(String characterSet) {
    this.characterSet = characterSet;
    // Charset.forName throws for an unsupported name, failing initialisation of the whole enum.
    this.charset = Charset.forName(characterSet);
  }

  @Override
  public String toString() {
    // Gives the charset name, e.g. "UTF-8", not the constant name "UTF_8".
    return this.characterSet;
  }

  public Charset toCharset() {
    return this.charset;
  }

  /**
   * Returns a new CharsetEncoder for this character set.
   * @return a characterEncoder for this character set.
   */
  public CharsetEncoder newEncoder() {
    return this.charset.newEncoder();
  }

  /**
   * Returns a new CharsetDecoder for this character set.
   * @return a CharacterDecoder for this character set.
   */
  public CharsetDecoder newDecoder() {
    return this.charset.newDecoder();
  }

  public static char[] getInvalidCharacters() {
    // A copy, so callers cannot change the shared table.
    return INVALID_CHARACTERS.clone();
  }
}
