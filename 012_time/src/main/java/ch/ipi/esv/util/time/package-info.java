@ParametersAreNonnullByDefault
package ch.ipi.esv.util.time;

import javax.annotation.ParametersAreNonnullByDefault;
