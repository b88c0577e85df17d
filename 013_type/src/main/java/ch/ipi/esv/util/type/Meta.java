/*
 * Static helpers that read metadata from holders, either one at a time through a reusable function
 * or for a whole collection at once, collected into a map from each holder to its metadata.
 */
package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.annotation.computation.Eager;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPIIterables;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;

import java.util.Map;

import javax.annotation.Nonnull;

public class Meta {

	/**
	 * One untyped function shared by every type pairing; getMeta only casts it.
	 */
	private static final Function<?, ?> GET_META = Fun.fn("ch.ipi.esv.util.type.MetadataHolder::getMetadata");

	private Meta() {}

	@SuppressWarnings("unchecked")
	@Nonnull
	public static <M extends Metadata<?>, H extends MetadataHolder <M>> Function<H, M> getMeta() {
		return Casting.cast(GET_META);
	}

	@Eager
	@Nonnull
	public static <M extends Metadata<H>, H extends MetadataHolder<M>> Map<H, M> indexMeta(
			final Iterable<? extends H> holders) {
		// Each holder is paired with itself as key and its metadata as value, and the pairs are
		// then collected into the map.
		return IPIIterables.pairsToMap(IPIIterables
				.smartTransform(
						holders,
						Tuples.<H, H, M> pairBuilder(
								Fun.identity(),
								Meta.<M, H> getMeta())));
	}
}
