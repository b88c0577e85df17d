/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.bo.base.collection;

import javax.annotation.ParametersAreNonnullByDefault;
