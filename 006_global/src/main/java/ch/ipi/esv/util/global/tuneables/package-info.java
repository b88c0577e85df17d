/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.tuneables;

import javax.annotation.ParametersAreNonnullByDefault;
