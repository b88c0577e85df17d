package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A Customer Dossier key
 */
@Documented
@MatchesPattern(CustomerDossierKey.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface CustomerDossierKey {
	
	/** The regex pattern for a Customer Dossier Key */
	@RegEx
	public static final String PATTERN = "\\d{1,7}";
	
}
