/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.io;

import javax.annotation.ParametersAreNonnullByDefault;
