package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A QName
 */
@Documented
@MatchesPattern(QN.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface QN {
	
	/** The regex pattern for a QN */
	@RegEx
	public static final String PATTERN = "\\{[^}]+\\}\\S+";
	
}
