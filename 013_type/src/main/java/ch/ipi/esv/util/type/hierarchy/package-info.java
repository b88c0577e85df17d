/**
 * Treats every parameter in this package as non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.hierarchy;

import javax.annotation.ParametersAreNonnullByDefault;
