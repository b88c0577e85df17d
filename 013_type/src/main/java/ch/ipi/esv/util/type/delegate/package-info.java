/**
 * Treats method parameters throughout this package as non-null unless they are annotated Nullable.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.delegate;

import javax.annotation.ParametersAreNonnullByDefault;
