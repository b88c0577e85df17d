/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.concurrent;

import javax.annotation.ParametersAreNonnullByDefault;
