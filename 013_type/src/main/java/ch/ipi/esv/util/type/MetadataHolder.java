/*
 * Types exposing one metadata object; Meta names getMetadata in a string.
 */
package ch.ipi.esv.util.type;

import javax.annotation.Nonnull;

public interface MetadataHolder<M> {

	@Nonnull
	public M getMetadata();
}
