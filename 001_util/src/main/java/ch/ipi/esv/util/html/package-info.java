/**
 * Parameters across this package are treated as non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.html;

import javax.annotation.ParametersAreNonnullByDefault;
