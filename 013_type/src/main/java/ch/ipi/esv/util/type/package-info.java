/**
 * Treats every parameter in this package as non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type;

import javax.annotation.ParametersAreNonnullByDefault;
