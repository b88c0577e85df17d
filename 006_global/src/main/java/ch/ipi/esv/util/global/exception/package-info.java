/**
 * Makes every method parameter in this exception package non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.exception;

import javax.annotation.ParametersAreNonnullByDefault;
