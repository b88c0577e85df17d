/**
 * Makes every method parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.qualifiers;

import javax.annotation.ParametersAreNonnullByDefault;
