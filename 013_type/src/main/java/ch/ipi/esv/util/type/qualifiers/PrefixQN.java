package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A QName, but with option declared prefix
 */
@Documented
@MatchesPattern(PrefixQN.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface PrefixQN {
	
	/** The regex pattern for a QN or a prefixed name */
	@RegEx
	public static final String PATTERN = "\\{[^}]+\\}\\S+|\\S+:\\S+";
	
}
