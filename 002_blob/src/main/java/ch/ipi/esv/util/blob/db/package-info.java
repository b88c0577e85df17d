/**
 * Makes parameters throughout this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.blob.db;

import javax.annotation.ParametersAreNonnullByDefault;
