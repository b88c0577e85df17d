/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.text;

import javax.annotation.ParametersAreNonnullByDefault;
