@ParametersAreNonnullByDefault
package ch.ipi.esv.util.performance.trail.monitor;

import javax.annotation.ParametersAreNonnullByDefault;
