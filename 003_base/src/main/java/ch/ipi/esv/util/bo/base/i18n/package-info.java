/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.bo.base.i18n;

import javax.annotation.ParametersAreNonnullByDefault;
