/*
 * Checks Annotations lookups on methods, with and without the enclosing class, and how Excludes
 * collects the fields whose Exclude marks skip equality or toString, inherited fields included.
 */
package ch.ipi.esv.util.type.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.ipi.esv.util.type.annotation.computation.NoSideEffect;
import ch.ipi.esv.util.type.annotation.computation.Pure;
import ch.ipi.esv.util.type.tuple.Tuple2;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class AnnotationsTest {

  @Pure
  static class Calc {
    /**
     * Each field shows one Exclude form: EQUALITY only, no value, TO_STRING only, and no Exclude
     * at all.
     */
    @Exclude(Skip.EQUALITY) int cached;
    @Exclude int scratch;
    @Exclude(Skip.TO_STRING) int secret;
    int value;

    @NoSideEffect int twice() { return 2 * value; }

    void bump() { value++; }
  }

  static class SubCalc extends Calc {
    @Exclude({ Skip.EQUALITY, Skip.TO_STRING }) int extra;
  }

  @Test void findsAnnotationsOnElementOrEnclosingScope() throws Exception {
    Method twice = Calc.class.getDeclaredMethod("twice");
    Method bump = Calc.class.getDeclaredMethod("bump");
    // With true the search goes on to the enclosing class, which carries Pure; with false only
    // bump itself is checked.
    assertNotNull(Annotations.findAnnotation(bump, Pure.class, true));
    assertNull(Annotations.findAnnotation(bump, Pure.class, false));

    // The function pairs a method with its annotation, with null in the second slot when the
    // annotation is absent.
    Function<Method, Tuple2<Method, NoSideEffect>> lookup = Annotations.annotation(NoSideEffect.class, false);
    assertNotNull(lookup.apply(twice).getSecond());
    assertNull(lookup.apply(bump).getSecond());
  }

  @Test void excludesCollectSkippedFieldsUpTheHierarchy() {
    assertEquals(ImmutableSet.of("cached", "scratch"), set(Excludes.getSkippedEqualityFieldNames(Calc.class)));
    // scratch appears in both sets, so a bare Exclude skips both equality and toString.
    assertEquals(ImmutableSet.of("scratch", "secret"), set(Excludes.getSkippedToStringFieldNames(Calc.class)));
    assertEquals(ImmutableSet.of("extra", "cached", "scratch"), set(Excludes.getSkippedEqualityFieldNames(SubCalc.class)));
  }

  /**
   * Turns the array into a set, so order and duplicates don't affect the comparisons.
   */
  private static ImmutableSet<String> set(String[] names) {
    return ImmutableSet.copyOf(names);
  }
}
