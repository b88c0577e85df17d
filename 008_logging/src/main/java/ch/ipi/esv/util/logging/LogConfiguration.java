package ch.ipi.esv.util.logging;

/**
 * Configures logging and logging runtime prmameters.
 *
 */
public interface LogConfiguration
{
    /** The tunable property key to determine the configuration to load. Must be defined as system property */
    String LOGBACK_CONFIGURATION = "logback.configurationFile";

    /** The package all configurations are in. */
    String LOGBACK_CONFIGURATION_PACKAGE = "/ch/ipi/esv/util/logging/";

    /** The property for the debugging configuration. */
    String DEBUG_STDOUT =
            LogConfiguration.class.getResource(LOGBACK_CONFIGURATION_PACKAGE + "logback-stdout-debug.xml").toString();

    /** The property for the info configuration. */
    String INFO_STDOUT =
            LogConfiguration.class.getResource(LOGBACK_CONFIGURATION_PACKAGE + "logback-stdout-info.xml").toString();

    /** The property for the warning configuration. */
    String WARN_STDOUT =
            LogConfiguration.class.getResource(LOGBACK_CONFIGURATION_PACKAGE + "logback-stdout-warn.xml").toString();

    /** The property for the error configuration. */
    String ERROR_STDOUT =
            LogConfiguration.class.getResource(LOGBACK_CONFIGURATION_PACKAGE + "logback-stdout-error.xml").toString();

    /** The property for the debug configuration for hibernate.<br> */
    String DEBUG_STDOUT_HIBERNATE = LogConfiguration.class
    		.getResource(LOGBACK_CONFIGURATION_PACKAGE + "logback-stdout-debug-hibernate.xml").toString();
}
