/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.xml.doc;

import javax.annotation.ParametersAreNonnullByDefault;
