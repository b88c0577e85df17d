/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.di.binding;

import javax.annotation.ParametersAreNonnullByDefault;
