package ch.ipi.esv.util.type;

import com.google.common.base.Throwables;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.WillClose;
import javax.annotation.WillNotClose;

/**
 * Manual calls of close implementations.
 */
public class AutoCloseables {

    public static final String REFERENCE_FOR_COMPILER_MSG =
        "reference resource to get rid of the compiler warning: 'auto-closeable resource is never referenced in body of corresponding try statement'";

    private AutoCloseables() {
    }

    /**
     * does nothing, but gets rid of the compiler warning that sometimes annoyingly pops up when we deliberately don't use the managed resource and that doesn't respect the suppressFBWarnings annotation:
     * <em>auto-closeable resource is never referenced in body of corresponding try statement</em>
     * just call this method with the resource to do nothing with and get a boolean you can discard and lose the warning :-)
     */
    public static <T extends AutoCloseable> boolean reference( @Nullable @WillNotClose T ac ) {
        // Always true; the resource is neither used nor closed.
        return true;
    }

    /**
     * null-proof manual call of close on the parameter.
     *
     * @return the parameter.
     * @throws Exception when close throws.
     */
    public static <T extends AutoCloseable> T closeManually( @Nullable @WillClose T ac ) throws Exception {
        // A null argument skips close and is returned as null.
        if ( ac != null ) {
            ac.close();
        }
        return ac;
    }

    /**
     * same as {@link #closeManually(AutoCloseable)}, but only declares the given exception type;
     * other exceptions are propagated unchecked.
     *
     * @return the parameter.
     * @throws E when close throws an exception of the declared type.
     */
    public static <T extends AutoCloseable, E extends Exception> T closeManually( @WillClose @Nullable final T ac, final Class<E> declaredExceptionType ) throws E {
        try {
            return closeManually( ac );
        } catch ( final Exception e ) {
            // Rethrows e unchanged if it is a declaredExceptionType, RuntimeException or Error;
            // any other checked exception falls through and is wrapped in a RuntimeException
            // below.
            Throwables.propagateIfPossible( e, declaredExceptionType );
            throw Throwables.propagate( e );
        }
    }

    public static <T extends AutoCloseable> T closeManuallyIO( @Nullable @WillClose T ac ) throws IOException {
        try {
            return closeManually( ac );
        } catch ( IOException ioe ) {
            throw ioe;
        } catch ( Exception e ) {
            throw Throwables.propagate( e );
        }
    }

    /**
     * Every checked exception from close comes out as a RuntimeException wrapper, while
     * RuntimeExceptions and Errors propagate unchanged.
     */
    public static <T extends AutoCloseable> T closeManuallyUnchecked( @Nullable @WillClose T ac ) {
        try {
            return closeManually( ac );
        } catch ( Exception e ) {
            throw Throwables.propagate( e );
        }
    }

}
