/*
 * Parses parenthesised expressions into NestedStringList trees, where each element is an Either:
 * left for a nested list, right for a symbol or quoted string. The helpers below unwrap one side
 * with get, so an element of the wrong shape fails the test at once.
 */
package ch.ipi.esv.util.type.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.Either;
import ch.ipi.esv.util.type.collection.NestedList.NestedStringList;

import com.google.common.io.CharSource;

import java.util.List;

import org.junit.jupiter.api.Test;

class NestedListTest {

  private static List<Either<NestedStringList, String>> parse(String text) {
    // '(' and ')' are passed as the opening and closing characters, and the text is read through a
    // Guava CharSource.
    return NestedStringList.parseSymbolsAndQuotedStrings('(', ')', CharSource.wrap(text));
  }

  private static NestedStringList list(Either<NestedStringList, String> e) {
    return e.getLeftValue().get();
  }

  private static String symbol(Either<NestedStringList, String> e) {
    return e.getRightValue().get();
  }

  @Test void parsesNestedFilterExpressions() {
    // The one outer list holds eq, a nested list and a quoted value, nesting three levels deep.
    List<Either<NestedStringList, String>> parsed = parse("(eq (trim (upper k1)) 'V1')");
    assertEquals(1, parsed.size());
    NestedStringList eq = list(parsed.get(0));
    assertEquals(3, eq.size());
    assertEquals("eq", symbol(eq.get(0)));
    // Quoted strings keep their quote characters.
    assertEquals("'V1'", symbol(eq.get(2)));
    NestedStringList trim = list(eq.get(1));
    assertEquals("trim", symbol(trim.get(0)));
    NestedStringList upper = list(trim.get(1));
    assertEquals("upper", symbol(upper.get(0)));
    assertEquals("k1", symbol(upper.get(1)));
  }

  @Test void quotedStringsStayWholeAndTopLevelSymbolsStay() {
    // Spaces and parentheses inside quotes neither split nor nest, and a symbol before any
    // parenthesis stays at top level.
    List<Either<NestedStringList, String>> parsed = parse("top ('a b' \"c(d)\")");
    assertEquals("top", symbol(parsed.get(0)));
    NestedStringList quoted = list(parsed.get(1));
    assertEquals("'a b'", symbol(quoted.get(0)));
    assertEquals("\"c(d)\"", symbol(quoted.get(1)));
  }

  @Test void rejectsUnbalancedNesting() {
    assertThrows(IllegalArgumentException.class, () -> parse("(eq (trim k1) 'V1'"));
    // Both a missing closing parenthesis and a stray closing one are refused.
    assertThrows(IllegalArgumentException.class, () -> parse("eq k1)"));
  }
}
