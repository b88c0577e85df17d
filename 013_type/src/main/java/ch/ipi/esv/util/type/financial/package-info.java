/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.financial;

import javax.annotation.ParametersAreNonnullByDefault;
