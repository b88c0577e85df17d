/**
 * Parameters in the uri package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.uri;

import javax.annotation.ParametersAreNonnullByDefault;
