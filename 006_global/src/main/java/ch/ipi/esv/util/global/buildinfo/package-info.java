/**
 * Marks method parameters throughout this build-information package as non-null by default.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.global.buildinfo;

import javax.annotation.ParametersAreNonnullByDefault;
