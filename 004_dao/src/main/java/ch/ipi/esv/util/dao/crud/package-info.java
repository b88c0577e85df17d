/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.dao.crud;

import javax.annotation.ParametersAreNonnullByDefault;
