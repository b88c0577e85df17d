/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.event.bus;

import javax.annotation.ParametersAreNonnullByDefault;
