/*
 * Loads each logback configuration named by LogConfiguration into its own fresh LoggerContext and
 * checks that parsing raised no warning or error, that the root logger writes to a console
 * appender named STDOUT, and which levels the root and selected loggers end up with.
 */
package ch.ipi.esv.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusUtil;

/**
 * Each configuration constant names a logback file that logback accepts.
 */
class LogConfigurationTest {

    private static LoggerContext configure(String configuration) throws Exception {
        // A new context for each configuration keeps the global logging setup and the other
        // configurations out of the check.
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // The constant is a URL string, so it is opened directly.
        configurator.doConfigure(new URL(configuration));
        // Any status at WARN or above fails the test, with the full status list in the failure
        // message.
        assertTrue(new StatusUtil(context).getHighestLevel(0) < Status.WARN,
                configuration + " " + context.getStatusManager().getCopyOfStatusList());
        assertInstanceOf(ConsoleAppender.class,
                context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("STDOUT"));
        return context;
    }

    private static Level rootLevel(String configuration) throws Exception {
        return configure(configuration).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel();
    }

    @Test
    void eachConstantIsAnAcceptedConfiguration() throws Exception {
        // The constant points at the resource path of the debug file.
        assertTrue(LogConfiguration.DEBUG_STDOUT.endsWith("/ch/ipi/esv/util/logging/logback-stdout-debug.xml"));
        assertEquals(Level.DEBUG, rootLevel(LogConfiguration.DEBUG_STDOUT));
        assertEquals(Level.INFO, rootLevel(LogConfiguration.INFO_STDOUT));
        assertEquals(Level.WARN, rootLevel(LogConfiguration.WARN_STDOUT));
        assertEquals(Level.ERROR, rootLevel(LogConfiguration.ERROR_STDOUT));

        // The hibernate variant keeps the root at INFO but enables debug for org.hibernate.SQL and
        // not for org.jboss.
        LoggerContext hibernate = configure(LogConfiguration.DEBUG_STDOUT_HIBERNATE);
        assertEquals(Level.INFO, hibernate.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
        assertTrue(hibernate.getLogger("org.hibernate.SQL").isDebugEnabled());
        assertFalse(hibernate.getLogger("org.jboss").isDebugEnabled());
    }
}
