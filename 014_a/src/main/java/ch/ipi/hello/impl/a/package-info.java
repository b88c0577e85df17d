/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.hello.impl.a;

import javax.annotation.ParametersAreNonnullByDefault;
