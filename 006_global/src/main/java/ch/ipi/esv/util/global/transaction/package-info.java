/**
 * Makes every parameter in this transaction package non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.transaction;

import javax.annotation.ParametersAreNonnullByDefault;
