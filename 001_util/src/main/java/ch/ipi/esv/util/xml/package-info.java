/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.xml;

import javax.annotation.ParametersAreNonnullByDefault;
