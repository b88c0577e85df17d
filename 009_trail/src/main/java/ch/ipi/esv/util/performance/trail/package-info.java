/**
 * Makes method parameters in the package non-null by default, unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.performance.trail;

import javax.annotation.ParametersAreNonnullByDefault;
