/**
 * Parameters throughout this package are non-null unless annotated Nullable.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.logging.interceptor;

import javax.annotation.ParametersAreNonnullByDefault;
