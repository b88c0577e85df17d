/**
 * Marks every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.xml.bind;

import javax.annotation.ParametersAreNonnullByDefault;
