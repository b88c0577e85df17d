/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.di.module;

import javax.annotation.ParametersAreNonnullByDefault;
