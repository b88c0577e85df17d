package ch.ipi.esv.util.type.box.delivery;

import ch.ipi.esv.util.type.box.Box;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * an interface that enables a pull model for consumers, once the producer {@link Delivery#deliverValue(Object) delivered a
 * value} or {@link Delivery#deliverException(Throwable) error}.
 * 
 * the main purpose of this interface is to hide the producer side from consumers. It plays the role of a container/hand over
 * station.
 * 
 * the objects and their interface should be straight forward: {@link ValueExchange} defines the role of the exchange that
 * either provides a consumer side {@link Box} or a producer side {@link Delivery} for a key. In the middle part there is the container
 * that holds a value till it is fetched by some consumer. Once a consumer fetches the value, the consumer is attached to a
 * given {@link Delivery}
 * 
 * 
 * 
 * @param <K>
 *            the key type
 * @param <V>
 *            the type of the held item
 */
public interface ValueExchange<K, V> {

	/**
	 * gives access to the producer side for the given key.
	 * 
	 * @param key
	 *            denotes the key for the to be delivered value.
	 * @return the per key {@link Delivery} object
	 */
	@Nonnull
	public Delivery<V> getDelivery(K key);

	/**
	 * provide the delivered value without removing it.
	 * 
	 * @param key
	 *            denotes the key to delivered value.
	 * @return object that will hold the value upon delivery, possibly null if no such Object does exit for {@code key}.
	 * 
	 */
	@CheckForNull
	public Box<V> peekBox(K key);

	/**
	 * provide the object{@link Box} that will hold the value upon delivery and remove it from the {@link ValueExchange}
	 * container.
	 * 
	 * @param key
	 *            denotes the key to delivered value.
	 * @return object that will hold the value upon delivery, possibly null if no such Object does exit for {@code key}.
	 * 
	 */
	@CheckForNull
	public Box<V> popBox(K key);

}
