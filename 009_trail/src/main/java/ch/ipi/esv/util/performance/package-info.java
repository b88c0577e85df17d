/**
 * Makes every parameter in the package non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.performance;

import javax.annotation.ParametersAreNonnullByDefault;
