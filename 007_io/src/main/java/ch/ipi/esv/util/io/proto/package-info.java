/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.io.proto;

import javax.annotation.ParametersAreNonnullByDefault;
