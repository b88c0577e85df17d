/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.hello.impl.a.bo;

import javax.annotation.ParametersAreNonnullByDefault;
