/**
 * Makes every parameter in this i18n package non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.i18n;

import javax.annotation.ParametersAreNonnullByDefault;
