/**
 * Makes method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.annotation.computation;

import javax.annotation.ParametersAreNonnullByDefault;
