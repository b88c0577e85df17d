package ch.ipi.esv.util.type.box.delivery;

import javax.annotation.Nullable;

/**
 * The write side of a value/signal exchange type storage
 * 
 * @param <T>
 *            denotes the transfered value
 */
public interface Delivery<T> {

	/**
	 * conveys the to be delivered value to the consumer
	 * 
	 * @param value
	 *            the value that is conveyed to the consumer
	 */
	public void deliverValue(@Nullable T value);

	/**
	 * conveys an error condition to the consumer.
	 * 
	 * @param exception
	 *            carries the new state to be delivered to the consumer.
	 * 
	 * @throws NullPointerException
	 *             if {@code exception} is null
	 */
	public void deliverException(Throwable exception);

}
