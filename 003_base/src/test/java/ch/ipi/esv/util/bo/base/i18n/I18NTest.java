/*
 * Checks how I18NHelper builds I18N keys from a prefix plus class, field and enum constant names,
 * with a length limit, and which types it refuses. It also checks how I18NKeys collects the keys
 * of an object, a class or an interface's constants as a sorted set. Its main method is run on a
 * source file and on a source directory, with the console output captured per thread, and must
 * refuse a missing directory or no argument.
 */
package ch.ipi.esv.util.bo.base.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.io.ConsoleUtil;
import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.type.enums.FieldEnum;
import ch.ipi.esv.util.type.enums.ValueBasedEnum;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/** I18N constants of an interface, found by {@link I18NKeys#main(String[])} in this package. */
interface Labels {
    /**
     * getI18NKeys on this interface is expected to report only this value, not NOT_A_KEY's.
     */
    String TITLE_I18N = "app.title";
    String NOT_A_KEY = "app.other";
}

class I18NTest {

    /**
     * Values play no part in the key; only the enum's class name and the constant names do. GREEN
     * has a body, so it is an instance of an anonymous subclass.
     */
    enum TrafficLight implements ValueBasedEnum<String> {
        DARK_RED, GREEN { };

        @Override
        public String getValue() {
            return "r";
        }

        @Override
        public ValueBasedEnum<String> valueToEnum(final String value) {
            return DARK_RED;
        }
    }

    /**
     * Its key is built through I18NHelper, which is expected to refuse it.
     */
    enum Misnamed implements FieldEnum {
        NAME;

        @Override
        public String getFieldName() {
            return "name";
        }

        @Override
        public String getI18NKey() {
            return I18NHelper.getI18NKey("x", this);
        }
    }

    @Test
    void keysAreBuiltFromClassFieldAndEnumNames() {
        // The prefix "Person." becomes "person", the trailing dot is dropped and ".bo.person"
        // follows.
        assertEquals("person.bo.person", I18NHelper.getI18NKey("Person.", Person.class));
        // Field keys add ".field." and the field's words in lower case, separated by dots.
        assertEquals("person.bo.person.field.first.name", Person.PersonFields.FIRST_NAME.getI18NKey());
        assertEquals("person.bo.person.field.home.url", Person.PersonFields.HOME_URL.getI18NKey());
        // Enum keys add ".enum.", the enum name split into words ("traffic.light") and the
        // constant with underscores as dots ("dark.red").
        assertEquals("traffic.enum.traffic.light.dark.red", I18NHelper.getI18NKey("traffic", TrafficLight.DARK_RED));
        // a constant with a body is named by its enum, not by its anonymous class
        assertEquals("traffic.enum.traffic.light.green", I18NHelper.getI18NKey("traffic", TrafficLight.GREEN));

        // The prefix is 96 characters; with ".bo" it reaches 99 and the class part is left off.
        final String longKey = I18NHelper.getI18NKey(StringUtils.repeat("a", 94) + ".b", Person.class);
        assertEquals(StringUtils.repeat("a", 94) + ".b.bo", longKey); // cut at the limit, without the dangling dot
        assertTrue(longKey.length() <= I18NHelper.MAX_LENGTH);
    }

    @Test
    void unsupportedTypesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> I18NHelper.getI18NKey("x", String.class));
        assertThrows(IllegalArgumentException.class, () -> Misnamed.NAME.getI18NKey());
        // A null prefix is refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> I18NHelper.getI18NKey(null, Person.class));
    }

    @Test
    void keysOfObjectsClassesAndPackages() {
        // Expected in sorted order, matching the sorted set that getI18NKeys returns.
        final List<String> personKeys = Arrays.asList("person.bo.person", "person.bo.person.address",
                "person.bo.person.field.first.name", "person.bo.person.field.home.url");
        assertEquals(personKeys, List.copyOf(I18NKeys.getI18NKeys(new Person())));
        assertEquals(personKeys, List.copyOf(I18NKeys.getI18NKeys(Person.class)));
        assertEquals(ImmutableSortedSet.of("app.title"), I18NKeys.getI18NKeys(Labels.class));
        // A class declaring no keys gives an empty set.
        assertEquals(ImmutableSortedSet.of(), I18NKeys.getI18NKeys(I18NHelper.class));

        // one class, found through its source file (the module directory is the working directory)
        final List<String> classLines = main("src/test/java/ch/ipi/esv/util/bo/base/i18n/Person.java");
        // The first line is a header; every later line is one key.
        assertEquals("Listing all I18N keys for class " + Person.class.getName(), classLines.get(0));
        assertEquals(personKeys, classLines.subList(1, classLines.size()));

        // the whole package, found through its source directory
        final List<String> lines = main("src/test/java/ch/ipi/esv/util/bo/base/i18n");
        assertEquals("Listing all I18N keys for package ch.ipi.esv.util.bo.base.i18n", lines.get(0));
        assertTrue(lines.contains("Adding I18N keys for class " + Person.class), lines::toString);
        // In the package listing, progress lines come first and the keys follow from "app.title"
        // on, sorted across all classes.
        final int first = lines.indexOf("app.title");
        assertEquals(Arrays.asList("app.title", "person.bo.person", "person.bo.person.address",
                "person.bo.person.field.first.name", "person.bo.person.field.home.url"), lines.subList(first, lines.size()));

        // A directory that does not exist and a missing argument are both refused.
        assertThrows(IllegalArgumentException.class, () -> I18NKeys.main(new String[] { "src/test/java/no/such/dir" }));
        assertThrows(IllegalArgumentException.class, () -> I18NKeys.main(new String[0]));
    }

    /**
     * main prints through ConsoleUtil.OUT; binding a StringWriter to it for this thread captures
     * the output, which is split at any line break.
     */
    private static List<String> main(final String argument) {
        final StringWriter out = new StringWriter();
        ThreadBindings.withBindings(ImmutableMap.of(ConsoleUtil.OUT, out), () -> I18NKeys.main(new String[] { argument }));
        return Arrays.asList(out.toString().split("\\R"));
    }
}
