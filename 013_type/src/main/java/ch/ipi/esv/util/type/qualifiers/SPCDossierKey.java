package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A SPC Dossier Identifier.
 */
@Documented
@MatchesPattern(SPCDossierKey.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface SPCDossierKey {
	
	/** The regex pattern for a SPC Dossier Key */
	@RegEx
	public static final String PATTERN = "C((\\d{8})|(\\d{6}))/\\d{2}";
	
}
