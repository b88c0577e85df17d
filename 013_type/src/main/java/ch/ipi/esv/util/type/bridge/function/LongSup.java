package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An long supplier
 */
@FunctionalInterface
public interface LongSup {

	/** sup value*/
	long getAsLong();
}
