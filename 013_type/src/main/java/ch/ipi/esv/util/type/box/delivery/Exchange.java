package ch.ipi.esv.util.type.box.delivery;

import ch.ipi.esv.util.type.box.Boxes;
import ch.ipi.esv.util.type.collection.IPIMaps;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * A helper class for implementing value exchange by waking one waiting for the object.
 * 
 * @param <K>
 *            the type of the storage key, such as UUID or Integer
 * @param <V>
 *            the type of the to be transfered item
 */
public class Exchange<K, V> implements ValueExchange<K, V> {

	/**
	 * the map in that the boxes are kept. Keys are removed by {@link #popBox(Object)}.
	 */
	@Nonnull
	private final ConcurrentMap<K, DeliveryBox<V>> boxByUUID;

	public Exchange() {
		this(IPIMaps.maker().<K, DeliveryBox<V>> makeMap());
	}

	public Exchange(ConcurrentMap<K, DeliveryBox<V>> container) {
		Validate.notNull(container);
		boxByUUID = container;
	}

	@Nonnull
	public DeliveryBox<V> getBox(K key) {
		DeliveryBox<V> box = boxByUUID.get(key);
		if (box == null) {
			// putIfAbsent may lose a race to another thread. The retry then reads whichever box
			// won, so every caller for one key shares a single box.
			boxByUUID.putIfAbsent(key, createNewDeliveryBox());
			return getBox(key);// retry
		}
		return box;
	}

	/**
	 * a factory method to create and seed an empty box
	 * 
	 * @return a new created empty delivery box
	 */
	protected DeliveryBox<V> createNewDeliveryBox() {
		return Boxes.forDelivery();
	}

	@Override
	public DeliveryBox<V> getDelivery(K key) {
		return getBox(key);
	}

	@Override
	@Nonnull
	public DeliveryBox<V> peekBox(K key) {
		return getBox(key);
	}

	@Override
	public DeliveryBox<V> popBox(K key) {
		// Returns null for an absent key. A later getBox for the same key creates a fresh, empty
		// box.
		return boxByUUID.remove(key);
	}
}
