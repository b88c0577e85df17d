/**
 * Method parameters in this package default to non-null unless annotated.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.remoting.delegate;

import javax.annotation.ParametersAreNonnullByDefault;
