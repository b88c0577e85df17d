/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.tabular;

import javax.annotation.ParametersAreNonnullByDefault;
