/**
 * 
 * Tools for logging management.
 * 
 */
@ParametersAreNonnullByDefault
package ch.ipi.esv.util.logging;

import javax.annotation.ParametersAreNonnullByDefault;
