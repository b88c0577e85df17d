/*
 * Exercises the Modulo10, Modulo11 and BagisModulo11 check digit helpers: computing a digit,
 * appending it, validating and splitting a number. It also checks how each helper rejects
 * malformed text.
 */
package ch.ipi.esv.util.global.checksum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CheckDigitTest {

  @Test void modulo10AddsAndVerifies() {
    // Modulo10 appends exactly one check digit, so five digits become six characters.
    String withCheck = Modulo10.addChecksum("12345");
    assertEquals(6, withCheck.length());
    assertTrue(Modulo10.isValidChecksum(withCheck));
    // splitChecksum returns the body and the check digit as separate strings.
    assertArrayEquals(new String[] {"12345", withCheck.substring(5)}, Modulo10.splitChecksum(withCheck));
    // This picks a digit that differs from the real check digit, so validation must fail.
    char wrong = withCheck.charAt(5) == '0' ? '1' : '0';
    assertFalse(Modulo10.isValidChecksum("12345" + wrong));
  }

  @Test void modulo11AddsAndVerifies() {
    // weights 2..7 from the right: 5*2 + 4*3 + 3*4 + 2*5 + 1*6 = 50, 50 % 11 = 6, 11 - 6 = 5
    assertEquals(5, Modulo11.getChecksum("12345"));
    assertEquals("123455", Modulo11.addChecksum("12345"));
    assertTrue(Modulo11.isValidChecksum("123455"));
    assertFalse(Modulo11.isValidChecksum("123454"));
    // a remainder of 0 gives 0: 4*2 + 1*3 = 11
    assertEquals(0, Modulo11.getChecksum("14"));
    // a remainder of 1 gives 10, two digits: 6*2 = 12
    assertEquals("610", Modulo11.addChecksum("6"));
    assertTrue(Modulo11.isValidChecksum("610"));
  }

  @Test void bagisModulo11KeepsTheRemainder() {
    // BagisModulo11 returns the weighted sum's remainder itself: for "12345" that is 50 % 11 = 6,
    // not 11 - 6 = 5 as Modulo11 gives.
    assertEquals(6, BagisModulo11.getChecksum("12345"));
    // 1*2 + 5*3 = 17, remainder 6; 9*2 = 18, remainder 7; 5*2 = 10, remainder 10 becomes 0
    assertEquals(7, BagisModulo11.getChecksum("9"));
    assertEquals(0, BagisModulo11.getChecksum("5"));
  }

  @Test void rejectsMalformedText() {
    // A non-digit anywhere in the input is rejected.
    assertThrows(IllegalArgumentException.class, () -> Modulo11.getChecksum("12a"));
    assertThrows(IllegalArgumentException.class, () -> Modulo10.addChecksum(""));
    // A one-character string is rejected outright rather than reported as invalid.
    assertThrows(IllegalArgumentException.class, () -> Modulo11.isValidChecksum("1"));
    // Null fails with a NullPointerException, not IllegalArgumentException.
    assertThrows(NullPointerException.class, () -> Modulo10.isValidChecksum(null));
  }
}
