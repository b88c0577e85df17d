package ch.ipi.esv.util.reflection;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Utility methods for {@link Type types}.
 */
public class Types
{
    private Types()
    {
        // private constructor
    }

    /**
     * Get the raw class of the given type: a class itself, the raw type of a parameterized type, the array class of a
     * generic array type, or the class of the first upper bound of a type variable or wildcard.
     * 
     * @param type
     *            the type, may be null.
     * @return the class, or null if the type is null.
     */
    @CheckForNull
    public static Class<?> toClass(@Nullable Type type)
    {
        // The null check comes first, so a null type maps to null as documented without ever
        // reaching TypeToken.
        return type == null ? null : TypeToken.of(type).getRawType();
    }
}
