/*
 * Holds accessor-name prefixes and a suffix as shared strings for reflection code.
 */
package ch.ipi.esv.util.reflection.constants;

/**
 * Constants used in reflection methods.
 */
@SuppressWarnings("javadoc")
public interface MethodConstants
{

    String GET_PREFIX = "get";

    String IS_PREFIX = "is";

    String SET_PREFIX = "set";

    String FORMATTED_SUFFIX = "formatted";

}
