/**
 * Marks parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.language;

import javax.annotation.ParametersAreNonnullByDefault;
