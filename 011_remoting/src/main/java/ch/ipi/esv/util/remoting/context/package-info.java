/**
 * Parameters in this package count as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.remoting.context;

import javax.annotation.ParametersAreNonnullByDefault;
