package ch.ipi.esv.util.logging;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.WillClose;

import org.slf4j.Logger;

/**
 * System environment helper.
 * 
 */
public class SystemEnvironment
{
    private SystemEnvironment()
    {
    }

    /**
     * system properties
     * 
     * @return returns a map of all possible system properties
     */
    public static Map<String, String> getSystemProperties()
    {
        // TreeMap sorts by key, which gives the dump its stable order.
        final Map<String, String> systemProperties = new TreeMap<String, String>();
        for (final Map.Entry<Object, Object> property : System.getProperties().entrySet())
        {
            // String.valueOf covers non-String keys or values that Properties may hold.
            systemProperties.put(String.valueOf(property.getKey()), String.valueOf(property.getValue()));
        }
        return systemProperties;
    }

    /**
     * @return all system properties, one {@code key=value} per line, sorted by key
     */
    public static String getSystemPropertiesAsString()
    {
        return mapToString(getSystemProperties());
    }

    /**
     * Dump all system properties to output stream. UTF-8 encoding is used.
     * 
     * @param outputStream the destination
     */
    public static void dumpSystemProperties(@WillClose final OutputStream outputStream)
    {
        // Try-with-resources closes the writer and with it the caller's stream. UTF-8 is explicit
        // so output does not depend on the platform default.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8"))))
        {
            writer.print(SystemEnvironment.getSystemPropertiesAsString());
        }
    }

    /**
     * log system property information as info message
     * 
     * @param logger the logger to receive the system properties
     */
    public static void dumpSystemPropertiesToInfo(final Logger logger)
    {
        // The map is rendered eagerly, even if info is disabled.
        logger.info("System Properties:\n{}", SystemEnvironment.getSystemPropertiesAsString());
    }

    /**
     * kind of ugly pretty printer
     * 
     * @param map the map to print
     * @return formatted string
     */
    private static String mapToString(final Map<String, String> map)
    {
        final StringBuilder string = new StringBuilder();
        for (final Map.Entry<String, String> entry : map.entrySet())
        {
            string.append(entry.getKey());
            string.append("=");
            string.append(entry.getValue());
            // Each entry ends with '\n', so the result has a trailing newline and is empty for an
            // empty map.
            string.append('\n');
        }
        return string.toString();
    }
}
