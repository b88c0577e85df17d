package ch.ipi.esv.util.reflection.field;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to access fields without getter and setter.
 * <p>
 * In some cases fields may not have getter and setter, but shall still be accessed, which is done with this class.
 * </p>
 */
public class FieldAccessor
{

    static final Logger LOG = LoggerFactory.getLogger(FieldAccessor.class);

    private FieldAccessor()
    {
        // private constructor
    }

    /**
     * Set the given field accessible.
     * <p>
     * No exception is thrown. If the field could be set accessible it is set accessible and returned. If an exception
     * occurs, the field is returned unaltered.
     * </p>
     * 
     * @param field
     *            the field to be altered.
     * @return the altered field.
     */
    public static Field setAccessible(final Field field)
    {
        // Reflects only the accessible flag on this Field object.
        if (field.isAccessible())
        {
            return field;
        }
        // doPrivileged makes a security manager check this library's permissions rather than those
        // of every caller.
        AccessController.doPrivileged(new PrivilegedAction<Field>() {

            /**
             * {@inheritDoc}
             */
            @Override
            @SuppressWarnings("hiding")
            public Field run()
            {
                try
                {
                    field.setAccessible(true);
                }
                // some calls to setAccessible may throw
                catch (Exception e)
                {
                    LOG.debug("Can't set field accessible: {} in class {}", field, field.getDeclaringClass());
                }
                return field;
            }

        });
        // The same Field object is returned on every path, so the doPrivileged result is not
        // needed.
        return field;
    }
}
