/*
 * Collects internationalization keys that classes declare: public static final String fields whose
 * names contain I18N, keys from Internationalized objects or enum constants, and keys of the field
 * enums that a FieldEnumSupplier returns. getI18NKeys(Class) reads constants only for interfaces,
 * uses the first constant of an enum, and instantiates a concrete class through its first
 * accessible constructor before delegating to getI18NKeys(Object). main maps a source file or
 * directory path to a class or package name and prints the sorted union of keys.
 */
package ch.ipi.esv.util.bo.base.i18n;

import ch.ipi.esv.util.global.i18n.Internationalized;
import ch.ipi.esv.util.io.ConsoleUtil;
import ch.ipi.esv.util.io.mime.MimeType;
import ch.ipi.esv.util.reflection.clazz.Constructors;
import ch.ipi.esv.util.reflection.clazz.PackageClasses;
import ch.ipi.esv.util.type.FieldEnumSupplier;
import ch.ipi.esv.util.type.enums.FieldEnum;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;

/**
 * Helper class to find a list of I18N keys that have been implemented with Java classes.
 *
 */
public class I18NKeys {

    /**
     * Marker that a constant's name must contain, case-sensitively, for isI18NConstant to treat
     * the constant as a key.
     */
    public static final String I18N = "I18N";

    private static final String JAVA_SUFFIX = MimeType.JAVA.getFileExtension();
    /**
     * The Java file extension framed by slashes; main requires it in the argument's absolute path
     * and reads the class or package name from what follows its last occurrence.
     */
    private static final String JAVA_DIRECTORY = "/" + JAVA_SUFFIX + "/";
    private static final SortedSet<String> EMPTY_RESULT = new TreeSet<>();
    private static final String PACKAGE_INFO = "package-info";

    private I18NKeys() {
    }

    /**
     * Returns all I18N keys of an object. If the object has some I18N keys implemented in constants they are taken
     * into account too.
     *
     * @param object
     *            some object
     * @return a set of all I18N keys, sorted alphabetically
     */
    @Nonnull
    public static SortedSet<String> getI18NKeys(final Object object) {
        // Constants are read from the declaring class first, then predefined keys are added; the
        // TreeSet sorts the keys and drops duplicates.
        final SortedSet<String> i18nKeys = new TreeSet<>();
        // an enum constant with a body is an instance of an anonymous subclass of its enum
        final Class<?> type = object instanceof Enum ? ((Enum<?>) object).getDeclaringClass() : object.getClass();

        // Add constants
        i18nKeys.addAll(getI18NConstants(type));

        // Get predefined I18N keys
        if (type.isEnum()) {
            // For an enum, every constant of the type contributes its key, not only the given one,
            // so any constant yields the same set.
            final Class<Enum<?>> enumClass = (Class<Enum<?>>)type;
            for (final Enum<?> enumValue : enumClass.getEnumConstants()) {
                if (enumValue instanceof Internationalized) {
                    addNonNullI18NKey(i18nKeys, (Internationalized)enumValue);
                }
            }
        } else {
            if (object instanceof Internationalized) {
                addNonNullI18NKey(i18nKeys, (Internationalized)object);
            }

            // Add keys from field enums
            if (object instanceof FieldEnumSupplier) {
                final FieldEnumSupplier fieldEnumSupplier = (FieldEnumSupplier)object;
                for (final FieldEnum fieldEnum : fieldEnumSupplier.getFieldEnums()) {
                    addNonNullI18NKey(i18nKeys, fieldEnum);
                }
            }
        }

        return i18nKeys;
    }

    /**
     * Skips null keys, which the naturally ordered TreeSet would reject with a
     * NullPointerException.
     */
    private static void addNonNullI18NKey(final SortedSet<String> i18nKeys, final Internationalized internationalized) {
        final String i18nKey = internationalized.getI18NKey();
        if (i18nKey != null) {
            i18nKeys.add(i18nKey);
        }
    }

    /**
     * Returns all I18N keys of the class. Unless, this is an interface, an attempt is made to instantiate "some"
     * instance of the class to provide the keys
     *
     * @param clazz
     *            some class
     * @return a set of all I18N keys, sorted alphabetically
     */
    @Nonnull
    public static <T> SortedSet<String> getI18NKeys(final Class<T> clazz) {
        // Interfaces cannot be instantiated, so only their constants count.
        if (clazz.isInterface()) {
            return getI18NConstants(clazz);
        } else if (clazz.isEnum()) {
            // Any constant works, because getI18NKeys(Object) walks all constants of the declaring
            // enum.
            return getI18NKeys(clazz.getEnumConstants()[0]);
        } else if (!Modifier.isAbstract(clazz.getModifiers())) {
            T obj = null;

            // Constructors are tried in the order returned, and the first one that
            // ConstructorUtils reports as accessible is used; if it fails, no later constructor is
            // tried.
            final List<Constructor<T>> constructors = Constructors.getConstructors(clazz, true);
            try {
                for (final Constructor<T> constructor : constructors) {
                    final Constructor<T> accessibleConstructor = ConstructorUtils.getAccessibleConstructor(constructor);
                    if (accessibleConstructor != null) {
                        // Constructors with parameters are called with null for every parameter
                        final Class<?>[] parameterTypes = constructor.getParameterTypes();
                        if (parameterTypes.length == 0) {
                            obj = constructor.newInstance();
                        } else {
                            // A primitive parameter cannot take null, so newInstance throws
                            // IllegalArgumentException, which is rethrown below as a
                            // RuntimeException.
                            final Object[] parameters = new Object[parameterTypes.length];
                            for (int i = 0; i < parameterTypes.length; i++) {
                                parameters[i] = null;
                            }

                            obj = constructor.newInstance(parameters);
                        }
                        break;
                    }
                }
            } catch (final InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                // Constructor failures, including exceptions thrown by the constructor body, abort
                // the whole lookup instead of returning an empty set.
                throw new RuntimeException("Can't instantiate " + clazz, e);
            }

            if (obj == null) {
                return EMPTY_RESULT;
            } else {
                return getI18NKeys(obj);
            }
        }

        // Abstract classes are not instantiated and yield no keys, not even their constants.
        return EMPTY_RESULT;
    }

    /**
     * Returns all I18N keys implemented as constants.
     *
     * @param object
     *            some object
     * @return a set of all I18N keys, sorted alphabetically
     */
    @Nonnull
    public static SortedSet<String> getI18NConstants(final Object object) {
        // Uses the runtime class, so for an enum constant with a body the search covers its
        // anonymous subclass rather than the enum.
        return getI18NConstants(object.getClass());
    }

    /**
     * Returns all I18N keys implemented as constants.
     *
     * @param clazz
     *            some class
     * @return a set of all I18N keys, sorted alphabetically
     */
    @Nonnull
    public static <T> SortedSet<String> getI18NConstants(final Class<T> clazz) {
        final SortedSet<String> i18nKeys = new TreeSet<>();

        // Only fields declared by this class are read; inherited constants are not collected.
        for (final Field field : clazz.getDeclaredFields()) {
            if (isI18NConstant(field)) {
                String key = null;
                try {
                    // A null receiver works because the field is static; the value's toString
                    // becomes the key.
                    key = field.get(null).toString();
                } catch (final IllegalAccessException e) {
                    throw new IllegalArgumentException("Couldn't access I18N key field " + field, e);
                }

                i18nKeys.add(key);
            }
        }

        return i18nKeys;
    }

    /**
     * True for a field like public static final String NAME_I18N; a field named nameI18n, a field
     * of another type, or one lacking any of the three modifiers is ignored.
     */
    public static boolean isI18NConstant(final Field field) {
        final int modifiers = field.getModifiers();
        return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)
                && field.getType().equals(String.class) && field.getName().contains(I18N);
    }

    /**
     * Expects one argument, the path of a readable source file or directory, and prints the keys
     * to the console or to standard output.
     */
    public static void main(final String[] args) {
        if (args.length != 1) {
            throw new IllegalArgumentException("Only one parameter expected, either a class or a package");
        }

        final String argument = args[0];
        final File argumentFile = new File(args[0]);
        if (!(argumentFile.exists() && argumentFile.canRead())) {
            throw new IllegalArgumentException("File " + argumentFile + " doesn't exist or can't be read");
        }

        String normalizedPath = argumentFile.getAbsolutePath().replace('\\', '/');
        if (!normalizedPath.contains(JAVA_DIRECTORY)) {
            throw new IllegalArgumentException("Can't find directory " + JAVA_DIRECTORY);
        }

        // With J as the Java suffix, /p/src/main/J/a/b/C.J becomes a.b.C.J, and the directory
        // /p/src/main/J/a/b becomes the package a.b.
        normalizedPath = StringUtils.substringAfterLast(normalizedPath, JAVA_DIRECTORY).replace('/', '.');
        try (final PrintWriter console = ConsoleUtil.consoleOrStdOut()) {
            SortedSet<String> i18nKeys = new TreeSet<>();
            // The raw argument must end with the suffix; the class name is the mapped path with
            // its trailing dot and suffix removed.
            if (argumentFile.isFile() && argument.endsWith(JAVA_SUFFIX)) {
                final String theClass = StringUtils.removeEnd(normalizedPath, "." + JAVA_SUFFIX);
                console.println("Listing all I18N keys for class " + theClass);

                try {
                    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    assert classLoader != null;
                    // Loads the class with initialization through the context class loader, so
                    // static initializers run before the constants are read.
                    final Class<?> clazz = Class.forName(theClass, true, classLoader);
                    i18nKeys = getI18NKeys(clazz);
                } catch (final ClassNotFoundException e) {
                    throw new IllegalArgumentException("Can't find the class " + theClass, e);
                }
            } else if (argumentFile.isDirectory() && !argument.contains(".")) {
                final String thePackage = normalizedPath;
                console.println("Listing all I18N keys for package " + thePackage);

                try {
                    final List<Class<?>> classes = PackageClasses.getClasses(thePackage);
                    for (final Class<?> clazz : classes) {
                        if (!clazz.getSimpleName().equals(PACKAGE_INFO)) {
                            console.println("Adding I18N keys for class " + clazz);
                            i18nKeys.addAll(getI18NKeys(clazz));
                        }
                    }
                } catch (ClassNotFoundException | IOException e) {
                    throw new IllegalArgumentException("Can't find the classes for the package " + thePackage, e);
                }
            }

            // Keys print in sorted order, merged without duplicates across all classes of a
            // package.
            if (i18nKeys.isEmpty()) {
                console.println("Found no I18N keys");
            } else {
                for (final String i18nKey : i18nKeys) {
                    console.println(i18nKey);
                }
            }
        }
    }

}
