/**
 * Makes every parameter in this text package non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.text;

import javax.annotation.ParametersAreNonnullByDefault;
