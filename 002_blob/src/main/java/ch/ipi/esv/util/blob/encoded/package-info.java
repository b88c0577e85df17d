/**
 * Makes parameters in this package non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.blob.encoded;

import javax.annotation.ParametersAreNonnullByDefault;
