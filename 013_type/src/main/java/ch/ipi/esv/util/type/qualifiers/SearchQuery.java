package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A full Text Search query
 */
@Documented
@MatchesPattern(SearchQuery.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface SearchQuery {
	
	/** The regex pattern for a search query */
	@RegEx
	public static final String PATTERN = "([+-]?([^\"\\s]+|\"[^\"]+\")\\s*)+";
	
}
