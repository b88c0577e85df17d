/*
 * Marks a type or method for JPA flush tuning. By default both the entity manager and its queries
 * get COMMIT flush mode, and setting either one to AUTO leaves that target untouched.
 */
package ch.ipi.esv.util.dao.tune;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.persistence.FlushModeType;

@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TuneJPA {

	FlushModeType entityManagerFlush() default FlushModeType.COMMIT;

	FlushModeType queryFlush() default FlushModeType.COMMIT;

}
