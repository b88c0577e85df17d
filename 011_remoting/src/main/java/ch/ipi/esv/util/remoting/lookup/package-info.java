@ParametersAreNonnullByDefault
package ch.ipi.esv.util.remoting.lookup;

import javax.annotation.ParametersAreNonnullByDefault;
