package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * An EPP Dossier Identifier.
 */
@Documented
@MatchesPattern(EPPatentDossierKey.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface EPPatentDossierKey {
	
	/** The regex pattern for an EPP Dossier Key */
	@RegEx
	public static final String PATTERN = "\\d{8}";
	
}
