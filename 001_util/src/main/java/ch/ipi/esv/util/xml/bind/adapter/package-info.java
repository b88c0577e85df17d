/**
 * Marks every method parameter in this adapter package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.xml.bind.adapter;

import javax.annotation.ParametersAreNonnullByDefault;
