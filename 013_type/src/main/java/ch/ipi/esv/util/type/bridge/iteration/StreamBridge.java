package ch.ipi.esv.util.type.bridge.iteration;

import ch.ipi.esv.util.type.bridge.function.Consu;
import ch.ipi.esv.util.type.builder.Builder;

/**
 * A stream-like sequence of elements, built against the
 * IPI functional interfaces instead of the ones provided by java.util.
 */
public interface StreamBridge<T> extends BaseStreamBridge<T, StreamBridge<T>> {

	/**
	 * builder for {@link StreamBridge} instances, which also accepts the items as a {@link Consu}
	 * @param <T> the element type
	 */
	public interface StreamBridgeBuilder<T>
		extends Consu<T>, Builder<StreamBridge<T>> {

		/** {@inheritDoc} */
		@Override void accept(T t);

		/**
		 * Returns this builder so calls can be chained, unlike accept.
		 */
		StreamBridgeBuilder<T> add(T item);

        /**
         * Produces a stream over the items added so far.
         */
        StreamBridge<T> build();
	}
}
