/**
 * Makes every method parameter in this checksum package non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.checksum;

import javax.annotation.ParametersAreNonnullByDefault;
