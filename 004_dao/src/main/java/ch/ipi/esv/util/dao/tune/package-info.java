/**
 * Treats every parameter in this package as non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.dao.tune;

import javax.annotation.ParametersAreNonnullByDefault;
