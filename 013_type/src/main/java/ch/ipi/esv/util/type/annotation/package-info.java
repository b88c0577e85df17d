/**
 * Makes method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.annotation;

import javax.annotation.ParametersAreNonnullByDefault;
