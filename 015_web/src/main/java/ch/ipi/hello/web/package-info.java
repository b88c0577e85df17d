/**
 * Marks parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.ipi.hello.web;

import javax.annotation.ParametersAreNonnullByDefault;
