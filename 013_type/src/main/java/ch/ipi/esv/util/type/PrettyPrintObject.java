/*
 * Gives subclasses a reflective toString that renders field values in an enum-aware style. It
 * walks the class hierarchy only up to a limit class and skips the field names Excludes reports
 * for the runtime class. Subclasses can change the limit and the exclusions by overriding the two
 * protected hooks, which toString hands to the private str; the public static str renders any
 * object the same way, but with no limit.
 */
package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.annotation.Excludes;
import ch.ipi.esv.util.type.enums.EnumToStringStyle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class PrettyPrintObject
{
	private static final ToStringStyle TO_STRING_STYLE = new EnumToStringStyle();
	/**
	 * Computed once with the same style and returned by str for a null target.
	 */
	private static final String NULL_TEXT = ReflectionToStringBuilder.toString(null, TO_STRING_STYLE);

	/**
	 * Setup this plain old pretty print object.
	 */
	protected PrettyPrintObject()
	{
		// nothing to do
	}

	/**
	 * @return {@link PrettyPrintObject} or a subclass thereof
	 */
	@Nonnull
	protected Class<?> getToStringReflectionRecursionStop()
	{
		return PrettyPrintObject.class;
	}

	/**
	 * @return names of fields not to be included in toString representation
	 */
	@Nonnull
	protected String[] getExcludedToStringFields()
	{
		return Excludes.getSkippedToStringFieldNames(getClass());
	}

	@Override
	public String toString()
	{
		return str(this, getToStringReflectionRecursionStop(), getExcludedToStringFields());
	}

	private static String str(@Nullable final Object target, @Nullable final Class<?> limit,
			final String... excludedFields)
	{
		if (target == null)
		{
			return NULL_TEXT;
		}

		final ReflectionToStringBuilder builder = new ReflectionToStringBuilder(target, TO_STRING_STYLE);
		builder.setUpToClass(limit);
		// An empty array skips the call, so the builder keeps its default exclusions.
		if (excludedFields.length > 0)
		{
			builder.setExcludeFieldNames(excludedFields);
		}
		return builder.toString();
	}

	public static String str(@Nullable final Object target, final String... excludedFields)
	{
		// With a null limit the builder reflects every superclass of the target.
		return str(target, (Class<?>) null, excludedFields);
	}
}
