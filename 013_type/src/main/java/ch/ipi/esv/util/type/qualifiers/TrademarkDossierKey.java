package ch.ipi.esv.util.type.qualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.MatchesPattern;
import javax.annotation.RegEx;
import javax.annotation.meta.TypeQualifierNickname;

/**
 * A TM Dossier Identifier.
 */
@Documented
@MatchesPattern(TrademarkDossierKey.PATTERN)
@Retention(RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface TrademarkDossierKey {
	
	/** The regex pattern for a TM Dossier Key */
	@RegEx
	public static final String PATTERN = "\\d{5}/\\d{4}";
	
}
