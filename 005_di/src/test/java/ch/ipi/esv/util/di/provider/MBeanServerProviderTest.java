package ch.ipi.esv.util.di.provider;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Selection of the MBean server by agent id or JBoss domain, falling back to the platform server.
 */
class MBeanServerProviderTest
{
	@Test
	void selectsServer() throws Exception
	{
		MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
		assertSame(platform, MBeanServerProvider.platformServer().get());
		assertSame(platform, MBeanServerProvider.preferJBoss().get());

		// Giving the server the default domain jboss is what makes preferJBoss pick it over the
		// platform server.
		MBeanServer jboss = MBeanServerFactory.createMBeanServer("jboss");
		try
		{
			// The agent id comes from the delegate's MBeanServerId attribute, the value forAgent
			// matches on.
			String agentId = (String) jboss.getAttribute(new ObjectName("JMImplementation:type=MBeanServerDelegate"), "MBeanServerId");

			assertSame(jboss, MBeanServerProvider.preferJBoss().get());
			assertSame(jboss, MBeanServerProvider.forAgent(true, agentId).get());

			// unknown agent: the platform server, unless only that agent will do
			assertSame(platform, MBeanServerProvider.forAgent(false, "no-such-agent").get());
			assertThrows(RuntimeException.class, () -> MBeanServerProvider.forAgent(true, "no-such-agent").get());
		}
		finally
		{
			// Released so later lookups in the same JVM find only the platform server again.
			MBeanServerFactory.releaseMBeanServer(jboss);
		}
	}
}
