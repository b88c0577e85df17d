/**
 * Declares method parameters in the comparator package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.time.comparator;

import javax.annotation.ParametersAreNonnullByDefault;
