package ch.ipi.esv.util.logging;

import ch.ipi.esv.util.reflection.field.FieldGetter;
import ch.ipi.esv.util.type.enums.FieldEnum;

import com.google.common.base.Supplier;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.MDC;

/**
 * Helper methods to put values and object fields into the mapped diagnostic context of slf4j.<br>
 */
public class MDCHandler
{
    private MDCHandler()
    {
        // noninstantiable
    }

    /**
     * Method to get the {@code String} value of the corresponding key from the MDC.<br>
     * 
     * @param key - {@link String}, the key of which the value is wanted to get
     * @return the found {@code String} or {@code null}
     */
    @CheckForNull
    public static String get(final String key)
    {
        checkKey(key);
        // Returns null both for an absent key and when no context map exists.
        return MDC.get(key);
    }

    /**
     * Method to write the string value of the given {@code object} under the given key to the MDC system.<br>
     * 
     * @param key - {@link String}
     * @param object - {@link Object}
     * @return whether the object as been set in the MDC
     */
    public static boolean set(final String key, @Nullable final Object object)
    {
        checkKey(key);
        if (object != null)
        {
            // String.valueOf delegates to the String overload, so the non-null check there applies
            // again. A literal null argument is ambiguous between the overloads and will not
            // compile.
            return set(key, String.valueOf(object));
        }
        return false;
    }

    /**
     * Method to write values of the passed {@link FieldEnum} from the given {@code object} to the MDC system.<br>
     * If the given object or the field's value is null, nothing will be written.<br>
     * 
     * @param key - {@link String}
     * @param object - {@link Object}
     * @param fieldEnum - {@link FieldEnum}
     * @return whether the object with given fieldEnum as been set in the MDC
     */
    public static boolean set(final String key, @Nullable final Object object, final FieldEnum fieldEnum)
    {
        checkKey(key);
        // Fails with NullPointerException even when object is null, so a missing fieldEnum is
        // always reported.
        Validate.notNull(fieldEnum, "The FieldEnum must not be null");
        if (object != null)
        {
            return set(key, FieldGetter.getFieldEnumWithGetter(object, fieldEnum));
        }
        return false;
    }

    /**
     * Method to write a {@code String} value to the MDC system.<br>
     * 
     * @param key - {@link String}
     * @param string - {@link String}
     * @return whether the string has been set in the MDC
     */
    public static boolean set(final String key, @Nullable final String string)
    {
        checkKey(key);
        if (string != null)
        {
            MDC.put(key, string);
            return true;
        }
        return false;
    }

    /**
     * Method to write a {@code String} value to the MDC system.<br>
     * The value is provided by the {@link Supplier} and will be resolved by the {@link Supplier#get()} method.<br>
     * 
     * @param key - {@link String}
     * @param supplier - {@link Supplier}
     * @return whether the string of the supplier has been set in the MDC
     */
    public static boolean set(final String key, final Supplier<String> supplier)
    {
        checkKey(key);
        Validate.notNull(supplier, "The supplier must not be null");
        // A supplier returning null writes nothing and yields false.
        return set(key, supplier.get());
    }

    /**
     * Method to write the string value of the given {@code object} to the MDC system if the key does not exist.<br>
     * 
     * @param key - {@link String}
     * @param object - {@link Object}
     * @return whether the object as been set in the MDC
     */
    public static boolean setIfNotExists(final String key, @Nullable final Object object)
    {
        // Check and put are not atomic, but SLF4J's MDC is per thread, so no other thread can
        // insert in between.
        if (get(key) == null)
        {
            return set(key, object);
        }
        return false;
    }

    /**
     * Method to write values of the passed {@link FieldEnum} from the given {@code object} to the MDC system if not
     * exists.<br>
     * If the given object or the field's value is null, nothing will be written.<br>
     * 
     * @param key - {@link String}
     * @param object - {@link Object}
     * @param fieldEnum - {@link FieldEnum}
     * @return whether the object with given fieldEnum as been set in the MDC
     */
    public static boolean setIfNotExists(final String key, @Nullable final Object object, final FieldEnum fieldEnum)
    {
        if (get(key) == null)
        {
            return set(key, object, fieldEnum);
        }
        return false;
    }

    /**
     * Method to write a {@code String} value to the MDC system if not exists.<br>
     * 
     * @param key - {@link String}
     * @param string - {@link String}
     * @return whether the string has been set in the MDC
     */
    public static boolean setIfNotExists(final String key, @Nullable final String string)
    {
        if (get(key) == null)
        {
            return set(key, string);
        }
        return false;
    }

    /**
     * Method to write a {@code String} value to the MDC system if not exists.<br>
     * The value is provided by the {@link Supplier} and will be resolved by the {@link Supplier#get()} method.<br>
     * 
     * @param key - {@link String}
     * @param supplier - {@link Supplier}
     * @return whether the string of the supplier has been set in the MDC
     */
    public static boolean setIfNotExists(final String key, final Supplier<String> supplier)
    {
        if (get(key) == null)
        {
            // The supplier is only invoked when the key is absent.
            return set(key, supplier);
        }
        return false;
    }

    /**
     * Method to remove an entry from the MDC.
     * 
     * @param key - {@link String}
     * @return {@code true} if successfully removed from MDC
     */
    public static boolean remove(final String key)
    {
        checkKey(key);
        // Checking keys first lets the method report whether anything was removed.
        final Set<String> keys = getKeys();
        if (keys.contains(key))
        {
            MDC.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Method to remove all entrys from the MDC.
     */
    public static void removeAll()
    {
        // Keys come from a copy of the context, so removing while iterating is safe from
        // concurrent modification.
        final Set<String> keys = getKeys();
        for (final String key : keys)
        {
            remove(key);
        }
    }

    /**
     * @return the keys of the MDC
     */
    @Nonnull
    private static Set<String> getKeys()
    {
        final Map<String, String> contextMap = MDC.getCopyOfContextMap();
        return contextMap == null ? Collections.<String> emptySet() : contextMap.keySet();
    }

    /**
     * Method to check the correctness of the given key.
     * 
     * @param key the key to check
     */
    private static void checkKey(final String key)
    {
        // Null raises NullPointerException; empty or whitespace-only raises
        // IllegalArgumentException.
        Validate.notBlank(key, "Key must not be null or blank");
    }
}
