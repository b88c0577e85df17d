/**
 * Declares method parameters in this time type package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.time.type;

import javax.annotation.ParametersAreNonnullByDefault;
