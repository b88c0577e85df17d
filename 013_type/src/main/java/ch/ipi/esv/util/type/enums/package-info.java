/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.enums;

import javax.annotation.ParametersAreNonnullByDefault;
