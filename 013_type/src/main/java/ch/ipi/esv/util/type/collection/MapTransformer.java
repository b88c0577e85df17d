package ch.ipi.esv.util.type.collection;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Provides several useful mapping transformation and creation capabilities.
 */
public class MapTransformer {

	private MapTransformer() {
	}

	/**
	 * Maps the given collection into a map using the given key finder.
	 *
	 * @param collection
	 *            the collection to index
	 * @param keyFinder
	 *            the function to get keys from instances of the collection
	 * @return the map containing the mapping of found keys to their instances
	 */
	public static <K, T> Map<K, T> toMap(final Collection<T> collection, final Function<? super T, K> keyFinder) {

		Validate.notNull(collection, "The collection must not be null");
		Validate.notNull(keyFinder, "The key finder function must not be null");

		// Empty input gives an immutable empty map. Otherwise the result is a mutable
		// LinkedHashMap in collection order.
		if (collection.isEmpty()) {
			return Collections.emptyMap();
		}
		else {

			final Map<K, T> map = new LinkedHashMap<>();

			for (final T element : collection) {

				final K key = keyFinder.apply(element);
				// On a duplicate key the later element replaces the earlier one. The key keeps its
				// first position.
				map.put(key, element);
			}

			return map;
		}
	}

}
