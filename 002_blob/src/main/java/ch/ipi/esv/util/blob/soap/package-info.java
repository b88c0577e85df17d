/**
 * Treats every parameter in this package as non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.blob.soap;

import javax.annotation.ParametersAreNonnullByDefault;
