/*
 * Promotes plain strings to the regex-checked string qualifiers of this package. Each qualifier
 * annotation carries a PATTERN constant, and the first lookup of an annotation reads that constant
 * reflectively, compiles it and caches the Pattern. The two validate methods apply it as a
 * whole-string match. Each qualifier has a pair of helpers: the short one checks only while
 * debug_validate is on and otherwise returns its input unchanged, while the ensure one always
 * checks.
 */
package ch.ipi.esv.util.type.qualifiers;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.collection.IPICaches;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ComputationException;

import java.lang.annotation.Annotation;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.FieldUtils;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
	"TQ_NEVER_VALUE_USED_WHERE_ALWAYS_REQUIRED",
	"TQ_MAYBE_SOURCE_VALUE_REACHES_ALWAYS_SINK",
	"TQ_UNKNOWN_VALUE_USED_WHERE_ALWAYS_STRICTLY_REQUIRED"
}, justification = "this utility is exactly for promoting strings to types")
public class Strings {

	private Strings() {}

	// Read once at class initialisation, with true as the default passed; when false, every short
	// helper skips its check.
	private static final boolean DEBUG_VALIDATE
		= Tunables.getBoolean(Strings.class, "debug_validate", true);
	
	// compiled PATTERN constants of the type qualifier annotations, read reflectively
	private static final LoadingCache<Class<? extends Annotation>, Pattern> PATTERNS
		= IPICaches.computer(true, new Function<Class<? extends Annotation>, Pattern>() {

		// Cache loader: runs on a lookup of an annotation class the cache does not yet hold.
		@Override
		public @Nonnull Pattern apply(@Nullable Class<? extends Annotation> clz) {
			assert clz != null;
			try {
				// Assumes the annotation declares a static String field named exactly PATTERN; a
				// field of another type fails the cast.
				String pattern = (String) FieldUtils.readStaticField(clz, "PATTERN");
				return Pattern.compile(pattern);
			} catch (IllegalAccessException e) {
				// Function.apply cannot throw the checked access exception, so it is rethrown
				// unchecked.
				throw new ComputationException(e);
			}
		}
	});
	
	public static @Nonnull Pattern getPattern(Class<? extends Annotation> typeQualifierAnnotation) {
		// getUnchecked keeps call sites free of checked exceptions, so a missing PATTERN or a bad
		// regex surfaces here as an unchecked exception.
		return PATTERNS.getUnchecked(typeQualifierAnnotation);
	}
	
	public static @Nonnull Predicate<CharSequence> validate(Class<? extends Annotation> typeQualifierAnnotation) {
		final Pattern pattern = getPattern(typeQualifierAnnotation);
		return new Predicate<CharSequence>() {
			@Override
			public boolean apply(@Nullable CharSequence candidate) {
				// Null yields false instead of an exception, and matches() needs the whole text to
				// fit: with the Sid pattern, S-1-5-21 passes but S-1-5 fails, having only two dash
				// groups.
				return candidate != null && pattern.matcher(candidate).matches();
			}
		};
	}
	
	public static @Nullable String validate(Class<? extends Annotation> typeQualifierAnnotation, @Nullable CharSequence value) {
		// Null passes through unchecked and comes back as null.
		if (value == null) {
			return null;
		}
		boolean ok = getPattern(typeQualifierAnnotation).matcher(value).matches();
		if (!ok) {
			// For example, customer key 12345678 gives the message Invalid CustomerDossierKey:
			// 12345678.
			throw new IllegalArgumentException(String.format("Invalid %s: %s", typeQualifierAnnotation.getSimpleName(), value));
		}
		return value.toString();
	}
	
	public static @Sid String sid(String value) {
		if (DEBUG_VALIDATE) {
			return ensureSid(value);
		} else {
			return value;
		}
	}
	public static @Sid String ensureSid(String value) {
		return validate(Sid.class, value);
	}
	
	public static @SearchQuery String searchQuery(String value) {
		if (DEBUG_VALIDATE) {
			return ensureSearchQuery(value);
		} else {
			return value;
		}
	}
	public static @SearchQuery String ensureSearchQuery(String value) {
		return validate(SearchQuery.class, value);
	}
	
	public static @QN String qname(String value) {
		if (DEBUG_VALIDATE) {
			return ensureQName(value);
		} else {
			return value;
		}
	}
	public static @QN String ensureQName(String value) {
		return validate(QN.class, value);
	}
	
	// Besides {namespace}local, also accepts prefix:local forms such as xs:string.
	public static @PrefixQN String prefixQNname(String value) {
		if (DEBUG_VALIDATE) {
			return ensurePrefixQName(value);
		} else {
			return value;
		}
	}
	public static @PrefixQN String ensurePrefixQName(String value) {
		return validate(PrefixQN.class, value);
	}
	
	// Five digits, a slash and four digits, such as 12345/6789.
	public static @TrademarkDossierKey String tmDossier(String value) {
		if (DEBUG_VALIDATE) {
			return ensureTMDossier(value);
		} else {
			return value;
		}
	}
	public static @TrademarkDossierKey String ensureTMDossier(String value) {
		return validate(TrademarkDossierKey.class, value);
	}
	public static @CHPatentDossierKey String chpDossier(String value) {
		if (DEBUG_VALIDATE) {
			return ensureCHPDossier(value);
		} else {
			return value;
		}
	}
	public static @CHPatentDossierKey String ensureCHPDossier(String value) {
		return validate(CHPatentDossierKey.class, value);
	}
	public static @EPPatentDossierKey String eppDossier(String value) {
		if (DEBUG_VALIDATE) {
			return ensureEPPDossier(value);
		} else {
			return value;
		}
	}
	public static @EPPatentDossierKey String ensureEPPDossier(String value) {
		return validate(EPPatentDossierKey.class, value);
	}
	// C, then eight or six digits, a slash and two digits, such as C123456/01; seven digits fail.
	public static @SPCDossierKey String spcDossier(String value) {
		if (DEBUG_VALIDATE) {
			return ensureSPCDossier(value);
		} else {
			return value;
		}
	}
	public static @SPCDossierKey String ensureSPCDossier(String value) {
		return validate(SPCDossierKey.class, value);
	}
	
	// Ten digits with an optional dot and one digit, such as 1234567890.1.
	public static @DesignDossierKey String desDossier(String value) {
		if (DEBUG_VALIDATE) {
			return ensureDESDossier(value);
		} else {
			return value;
		}
	}
	public static @DesignDossierKey String ensureDESDossier(String value) {
		return validate(DesignDossierKey.class, value);
	}
	// One to seven digits; an eighth digit makes ensureCustomerDossier throw.
	public static @CustomerDossierKey String customerDossier(String value) {
		if (DEBUG_VALIDATE) {
			return ensureCustomerDossier(value);
		} else {
			return value;
		}
	}
	public static @CustomerDossierKey String ensureCustomerDossier(String value) {
		return validate(CustomerDossierKey.class, value);
	}
}
