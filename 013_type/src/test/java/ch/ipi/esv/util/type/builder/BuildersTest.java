/*
 * Exercises the builder helpers with a small string builder, Names, that appends parts and counts
 * its build calls. Drivers are lambdas that fill a builder; drive and driveChain apply them in
 * order. wrap and memoize put the builder interface in front of a fixed value or a value built
 * once. SafeConstruction gathers failures until check throws them together, and Wrappers hides a
 * list's implementation behind proxy layers that can be peeled off again.
 */
package ch.ipi.esv.util.type.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.builder.SafeConstruction.Construction;
import ch.ipi.esv.util.type.builder.SafeConstruction.ConstructionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BuildersTest {

  interface NameBuilder extends Builder<String> {
    NameBuilder add(String part);
  }

  static class Names implements NameBuilder {
    final StringBuilder text = new StringBuilder();
    /**
     * Counts build calls so the memoize check can prove that the wrapped builder ran only once.
     */
    int builds;

    @Override public NameBuilder add(String part) { text.append(part); return this; }

    /**
     * An empty text builds null, which makes a bare Names count as a failed value in the
     * SafeConstruction test.
     */
    @Override public String build() { builds++; return text.length() == 0 ? null : text.toString(); }
  }

  @Test void driversFillBuildersAndWrappersKeepTheirValue() {
    BuilderDriver<NameBuilder> ab = b -> b.add("a").add("b");
    BuilderDriver<NameBuilder> c = b -> b.add("c");
    assertEquals("abc", Builders.drive((NameBuilder) new Names(), Arrays.asList(ab, c)).build());
    // driveChain carries on with whatever builder each driver returns, so the fresh Names in the
    // middle drops "ab" and only "c" remains; drive instead throws when a driver returns a
    // different builder.
    assertEquals("c", Builders.driveChain((NameBuilder) new Names(), Arrays.<BuilderDriver<NameBuilder>>asList(ab, b -> new Names(), c)).build());
    assertThrows(IllegalStateException.class,
            () -> Builders.drive((NameBuilder) new Names(), Arrays.<BuilderDriver<NameBuilder>>asList(ab, b -> new Names())));

    NameBuilder fixed = Builders.wrap(NameBuilder.class, "x");
    assertEquals(Arrays.asList("x", "ab"), Builders.buildAllToList(Arrays.asList(fixed, new Names().add("ab"))));
    assertThrows(UnsupportedOperationException.class, () -> fixed.add("y"));

    Names source = new Names();
    // source already holds "m", and the add made through the wrapper before the first build still
    // counts, giving "mn"; the second build returns the stored value, so source.build ran once.
    NameBuilder memo = Builders.memoize(NameBuilder.class, source.add("m"));
    memo.add("n");
    assertEquals("mn", memo.build());
    assertEquals("mn", memo.build());
    assertEquals(1, source.builds);
  }

  @Test void safeConstructionCollectsAllFailures() {
    Construction group = SafeConstruction.begin();
    Builder<String> broken = () -> { throw new IllegalStateException("broken"); };
    // Three failures are expected from this group: the empty Names builds null, broken throws, and
    // owner below is null; each call returns null instead of throwing, and check reports all three
    // causes at once.
    assertNull(group.buildAllToList("names", Arrays.asList(new Names().add("a"), new Names(), broken)));
    assertNull(group.notNull("owner", null));
    assertEquals(3, assertThrows(ConstructionException.class, group::check).getCauses().size());
  }

  @Test void hiddenImplementationsDelegateAndUnwrap() {
    List<String> list = new ArrayList<>(Arrays.asList("a", "b"));
    @SuppressWarnings("unchecked") List<String> hidden = Wrappers.hideImplementation(List.class, list);
    @SuppressWarnings("unchecked") List<String> twice = Wrappers.hideImplementation(List.class, hidden);
    twice.add("c");
    assertEquals(Arrays.asList("a", "b", "c"), list);
    assertFalse(twice instanceof ArrayList);
    // Hiding an already hidden list adds a second proxy layer: unwrapOnce peels only the outer
    // one, unwrap goes down to the ArrayList, and calls such as add and get pass through,
    // including get's IndexOutOfBoundsException.
    assertSame(hidden, Wrappers.unwrapOnce(twice));
    assertSame(list, Wrappers.unwrap(twice));
    assertThrows(IndexOutOfBoundsException.class, () -> hidden.get(5));
  }
}
