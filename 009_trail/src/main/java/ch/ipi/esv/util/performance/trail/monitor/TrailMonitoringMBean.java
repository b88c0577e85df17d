/*
 * JMX management interface of TrailMonitoring, with the registration callbacks from
 * MBeanRegistration.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import javax.management.MBeanRegistration;

public interface TrailMonitoringMBean extends MBeanRegistration {

	void disableMonitoring();

	void activateTrailPaging();

	void activateMonitoringFromGuiceModule(String moduleClass);
}
