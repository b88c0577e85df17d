/**
 * Parameters of this package are non-null unless they are annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.box.guard;

import javax.annotation.ParametersAreNonnullByDefault;
