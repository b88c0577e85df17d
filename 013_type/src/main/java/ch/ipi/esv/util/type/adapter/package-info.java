/**
 * Makes parameters in the adapter package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.adapter;

import javax.annotation.ParametersAreNonnullByDefault;
