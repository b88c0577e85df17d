/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.hello.impl.a.inject;

import javax.annotation.ParametersAreNonnullByDefault;
