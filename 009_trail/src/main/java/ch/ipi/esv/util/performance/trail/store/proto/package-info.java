/**
 * Marks all parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.performance.trail.store.proto;

import javax.annotation.ParametersAreNonnullByDefault;
