/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.blob;

import javax.annotation.ParametersAreNonnullByDefault;
