package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A DES Dossier Identifier.
 */
@Documented
@MatchesPattern(DesignDossierKey.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface DesignDossierKey {
	
	/** The regex pattern for a DES Dossier Key */
	@RegEx
	public static final String PATTERN = "\\d{4}\\d{6}(\\.\\d{1})?";
	
}
