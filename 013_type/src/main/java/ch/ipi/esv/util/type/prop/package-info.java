/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.prop;

import javax.annotation.ParametersAreNonnullByDefault;
