/**
 * Method parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.hello.util;

import javax.annotation.ParametersAreNonnullByDefault;
