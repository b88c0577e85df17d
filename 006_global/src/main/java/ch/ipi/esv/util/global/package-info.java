/**
 * Declares method parameters in this package non-null by default unless they are annotated
 * otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global;

import javax.annotation.ParametersAreNonnullByDefault;
