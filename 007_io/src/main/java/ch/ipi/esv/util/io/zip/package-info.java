@ParametersAreNonnullByDefault
package ch.ipi.esv.util.io.zip;

import javax.annotation.ParametersAreNonnullByDefault;
