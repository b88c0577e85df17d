@ParametersAreNonnullByDefault
package ch.ipi.esv.util.type.statemachine;

import javax.annotation.ParametersAreNonnullByDefault;
