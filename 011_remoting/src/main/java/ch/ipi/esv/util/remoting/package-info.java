/**
 * Parameters in this package are non-null unless explicitly marked nullable.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.remoting;

import javax.annotation.ParametersAreNonnullByDefault;
