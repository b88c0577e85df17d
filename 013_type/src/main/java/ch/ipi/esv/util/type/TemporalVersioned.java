package ch.ipi.esv.util.type;

import javax.annotation.Nonnull;

import org.joda.time.ReadableInstant;

/**
 * Entities versioned by an instant. getVersion never returns null.
 */
public interface TemporalVersioned
{
	/**
	 * @return a <tt>ReadableInstant</tt> representing the version date field
	 */
	@Nonnull
	ReadableInstant getVersion();
}
