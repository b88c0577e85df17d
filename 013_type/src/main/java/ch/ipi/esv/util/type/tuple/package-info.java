/**
 * Parameters in the tuple package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.tuple;

import javax.annotation.ParametersAreNonnullByDefault;
