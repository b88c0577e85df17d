/**
 * Method parameters in this package count as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.remoting.facade;

import javax.annotation.ParametersAreNonnullByDefault;
