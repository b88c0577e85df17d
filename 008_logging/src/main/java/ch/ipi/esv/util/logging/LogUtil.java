package ch.ipi.esv.util.logging;

import ch.ipi.esv.util.global.buildinfo.BuildInfo;

import com.google.common.base.Joiner;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for application logging.
 * 
 */
public class LogUtil
{
    /**
     * Fixed tags appended after the method name on exit, e.g. "foo RETURN" or "foo EXCEPTION".
     */
    private static final String EXITING_RETURN = "RETURN";
    private static final String EXITING_EXCEPTION = "EXCEPTION";
    private static final String NULL = "null";

    // templates for message composition

    private static final String EXITING_FMT = "{} {}";
    /**
     * Duration sits inside the bracket, e.g. "foo RETURN [2 ms>"; with a result it follows the
     * '>', as in "foo RETURN [2 ms> 42".
     */
    private static final String EXITING_FMT_DURATION = "{} {} [{}>";
    private static final String EXITING_FMT_RETURN = "{} {} [> {}";
    private static final String EXITING_FMT_RETURN_DURATION = "{} {} [{}> {}";

    private static final String ENTRY_TAG = "ENTRY";
    private static final String ENTRY_FMT_NOPARAM = "ENTRY {}()";
    private static final String ENTRY_FMT_ONEPARAM = "ENTRY {}({})";
    private static final String ENTRY_FMT_TWOPARAM = "ENTRY {}({}, {})";
    private static final String ENTRY_FMT_THREEPARAM = "ENTRY {}({}, {}, {})";
    private static final String ENTRY_FMT_FOURPARAM = "ENTRY {}({}, {}, {}, {})";

    /**
     * Null elements render as "null" instead of failing the join.
     */
    private static final Joiner ARGUMENT_JOINER = Joiner.on(", ").useForNull(NULL);

    /**
     * Integer divisor, so milliseconds are truncated, never rounded.
     */
    private static final long NANOS_PER_MILLI = 1000000L;

    private LogUtil()
    {
    }

    /**
     * Log build information for the given class. Prints the build information
     * with info level and checks for info enabled only once.
     * 
     * @param clazz the class to log information for
     */
    public static void logBuildInfo(final Class<?> clazz)
    {
        // The level check happens once here, so BuildInfo is read only when info is enabled.
        final Logger logger = LoggerFactory.getLogger(clazz);
        if (logger.isInfoEnabled())
        {
            final Map<String, String> info = BuildInfo.getInfo(clazz);
            if (info.isEmpty())
            {
                // An empty map logs this extra message but still falls through to log the empty
                // map below.
                LogMessage.ID_11.info(logger);
            }
            LogMessage.ID_10.info(logger, info.toString());
        }
    }

    /**
     * Log a single debug statement if debug is enabled.
     * 
     * @param logger the logger
     * @param format the format
     * @param arg the argument, not logged if it's {@code null}
     */
    public static void debug(final Logger logger, final String format, @Nullable final Object arg)
    {
        // A null argument suppresses the whole statement, not just the value.
        if (arg != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(format, arg);
            }
        }
    }

    // === ENTERING methods

    /**
     * @param logger the logger
     * @param methodName the method name
     */
    public static void entering(final Logger logger, final String methodName)
    {
        logger.debug(ENTRY_FMT_NOPARAM, methodName);
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param param the parameter (note: toString is called but null-safe)
     */
    public static void entering(final Logger logger, final String methodName, @Nullable final Object param)
    {
        // toString runs before the debug level is known, so its cost is paid even when debug is
        // off.
        logger.debug(ENTRY_FMT_ONEPARAM, methodName, param == null ? NULL : param.toString());
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param param1 the first parameter (note: toString is called but
     *            null-safe)
     * @param param2 the second parameter (note: toString is called but
     *            null-safe)
     */
    public static void entering(final Logger logger, final String methodName,
            @Nullable final Object param1,
            @Nullable final Object param2)
    {
        // Passing an array selects SLF4J's varargs overload, which formats the arguments lazily.
        // Nulls print as "null".
        logger.debug(ENTRY_FMT_TWOPARAM, toArray(methodName, param1, param2));
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param param1 the first parameter (note: toString is called but
     *            null-safe)
     * @param param2 the second parameter (note: toString is called but
     *            null-safe)
     * @param param3 the third parameter (note: toString is called but
     *            null-safe)
     */
    public static void entering(final Logger logger, final String methodName,
            @Nullable final Object param1,
            @Nullable final Object param2,
            @Nullable final Object param3)
    {
        logger.debug(ENTRY_FMT_THREEPARAM, toArray(methodName, param1, param2, param3));
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param param1 the first parameter (note: toString is called but
     *            null-safe)
     * @param param2 the second parameter (note: toString is called but
     *            null-safe)
     * @param param3 the third parameter (note: toString is called but
     *            null-safe)
     * @param param4 the fourth parameter (note: toString is called but
     *            null-safe)
     */
    public static void entering(final Logger logger, final String methodName,
            @Nullable final Object param1,
            @Nullable final Object param2,
            @Nullable final Object param3,
            @Nullable final Object param4)
    {
        logger.debug(ENTRY_FMT_FOURPARAM, toArray(methodName, param1, param2, param3, param4));
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param params the parameter object array (note: toString is called but
     *            null-safe)
     */
    public static void enteringWithParams(final Logger logger, final String methodName, final Object... params)
    {
        // The message is built by hand because the parameter count varies, so guard first to skip
        // that work when debug is off.
        if (logger.isDebugEnabled())
        {
            final StringBuilder msg = new StringBuilder(ENTRY_TAG);
            msg.append(' ');
            msg.append(methodName);
            msg.append('(');
            msg.append(ARGUMENT_JOINER.join(params));
            msg.append(')');
            logger.debug(msg.toString());
        }
    }

    // === EXITING methods

    /**
     * @param logger the logger
     * @param methodName the method name
     */
    public static void exiting(final Logger logger, final String methodName)
    {
        logger.debug(EXITING_FMT, methodName, EXITING_RETURN);
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param result the result (note: toString is called)
     */
    public static void exiting(final Logger logger, final String methodName, @Nullable final Object result)
    {
        logger.debug(EXITING_FMT_RETURN, toArray(methodName, EXITING_RETURN, result));
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param durationNanos the elapsed duration in nano seconds, will be
     *            formatted as ms or ns depending on the size
     */
    public static void exitingWithDuration(final Logger logger, final String methodName, final long durationNanos)
    {
        if (logger.isDebugEnabled())
        {
            // formatNanos is evaluated eagerly, so it only runs behind the level check.
            logger.debug(EXITING_FMT_DURATION, toArray(methodName, EXITING_RETURN, formatNanos(durationNanos)));
        }
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param durationNanos the elapsed duration in nano seconds, will be
     *            formatted as ms or ns depending on the size
     * @param result the result (note: toString is called)
     */
    public static void exitingWithDuration(final Logger logger, final String methodName, final long durationNanos,
            @Nullable final Object result)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(EXITING_FMT_RETURN_DURATION,
                    toArray(methodName, EXITING_RETURN, formatNanos(durationNanos), result));
        }
    }

    /**
     * @param logger the logger
     * @param methodName the method name
     * @param e the exception
     */
    public static void exitingExceptionally(final Logger logger, final String methodName, final Exception e)
    {
        if (logger.isDebugEnabled())
        {
            // The method name is concatenated, not templated. The exception goes in SLF4J's
            // Throwable slot, so its stack trace is logged.
            logger.debug(methodName + ' ' + EXITING_EXCEPTION, e);
        }
    }

    // === utility

    private static Object[] toArray(final Object... objs)
    {
        // Exists only to pack values into the Object[] that the varargs debug overload expects.
        return objs;
    }

    private static String formatNanos(final long durationNanos)
    {
        // Example: 2_500_000 gives "2 ms", 999_999 gives "999999 ns". Negative values take the ns
        // branch.
        if (durationNanos >= NANOS_PER_MILLI)
        {
            return Long.toString(durationNanos / NANOS_PER_MILLI) + " ms";
        }
        else
        {
            return Long.toString(durationNanos) + " ns";
        }
    }
}
