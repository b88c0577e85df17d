/**
 * Parameters throughout this package are non-null unless annotated Nullable.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.logging.processing;

import javax.annotation.ParametersAreNonnullByDefault;
