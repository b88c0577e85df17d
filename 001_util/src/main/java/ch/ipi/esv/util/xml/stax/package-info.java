/**
 * Treats method parameters throughout this package as non-null by default, per JSR-305.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.xml.stax;

import javax.annotation.ParametersAreNonnullByDefault;
