/**
 * Marks method parameters throughout this character-set package as non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.charset;

import javax.annotation.ParametersAreNonnullByDefault;
