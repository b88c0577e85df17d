package ch.ipi.esv.util.performance;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

/**
 * Measurements of the running virtual machine.
 */
public final class VMMetrics {
  private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
  private static final RuntimeMXBean RUNTIME = ManagementFactory.getRuntimeMXBean();
  /**
   * This is computed once. Adding the start time tells apart two VMs that report the same pid@host
   * name.
   */
  private static final String VM_IDENTIFIER = RUNTIME.getName() + "/" + RUNTIME.getStartTime();

  // utility class; no instantiation
  private VMMetrics() { }

  /**
   * @return The CPU time of the current thread in nanoseconds, or -1 if the VM does not measure it.
   */
  public static long getCurrentThreadCPUnanos() {
    // Callers must check for -1 before subtracting two readings.
    return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1L;
  }

  /**
   * @return An identifier of this VM ({@code pid@host/start time}): stable within it, different between VMs.
   */
  public static String getVMIdentifier() {
    return VM_IDENTIFIER;
  }
}
