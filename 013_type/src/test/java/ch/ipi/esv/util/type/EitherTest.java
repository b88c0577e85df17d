/*
 * Checks Either: building left and right values, dispatching by side with either, and mapping only
 * the right side. It also checks tryCatch, which turns thrown exceptions of a declared type into
 * left values that value then rethrows.
 */
package ch.ipi.esv.util.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import org.junit.jupiter.api.Test;

class EitherTest {

  @Test void casesAreHandledByTheirSide() {
    Either<String, Integer> left = Either.left("failed");
    Either<String, Integer> right = Either.right(42);
    assertTrue(left.isLeft());
    assertFalse(right.getLeftValue().isPresent());
    Function<Object, String> str = Functions.toStringFunction();
    // either applies only the function for the side that is present, here the left one.
    assertEquals("L:failed", Either.<String, Integer, String>either(s -> "L:" + s, i -> "R:" + i, left));
    assertEquals("R:42", Either.<String, Integer, String>either(s -> "L:" + s, i -> "R:" + i, right));
    // The result equals a newly built right, so Either compares by value.
    assertEquals(Either.right("42"), right.transformRight(str));
    StringBuilder seen = new StringBuilder();
    // The overload with two type arguments takes consumers; only the left one runs, which leaves
    // "failed".
    Either.<String, Integer>either(seen::append, seen::append, left);
    assertEquals("failed", seen.toString());
  }

  @Test void tryCatchKeepsDeclaredExceptionsAndValueRethrowsThem() {
    // Successful parses become rights, and NumberFormatExceptions become lefts.
    Function<String, Either<NumberFormatException, Integer>> parse = Either.tryCatch(Integer::valueOf, NumberFormatException.class);
    assertEquals(Either.right(7), parse.apply("7"));
    assertTrue(parse.apply("x").getLeftValue().get() instanceof NumberFormatException);

    Function<String, Integer> value = Either.value(parse);
    assertEquals(7, value.apply("7"));
    // value rethrows the stored exception instead of returning it.
    assertThrows(NumberFormatException.class, () -> value.apply("x"));
    // an exception that was not declared is not caught
    assertThrows(NullPointerException.class, () -> Either.tryCatch(s -> { throw new NullPointerException(); }, NumberFormatException.class).apply("y"));
  }
}
