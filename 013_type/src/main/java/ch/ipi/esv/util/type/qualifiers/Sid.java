package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * An NT Sid
 */
@Documented
@MatchesPattern(Sid.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface Sid {
	
	/** The regex pattern for a Sid */
	@RegEx
	public static final String PATTERN = "S(-(\\d+)){3,}";
	
}
