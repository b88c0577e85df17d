/**
 * Makes every method parameter in this constants package non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.database.constants;

import javax.annotation.ParametersAreNonnullByDefault;
