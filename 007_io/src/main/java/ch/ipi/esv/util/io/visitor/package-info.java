@ParametersAreNonnullByDefault
package ch.ipi.esv.util.io.visitor;

import javax.annotation.ParametersAreNonnullByDefault;
