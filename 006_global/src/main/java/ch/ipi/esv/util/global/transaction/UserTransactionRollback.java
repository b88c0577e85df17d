package ch.ipi.esv.util.global.transaction;

import ch.ipi.esv.util.global.JEEInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes that a method wrapped within an {@link javax.transaction.UserTransaction} <em>might</em> have to get
 * rolled back.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UserTransactionRollback {

    /**
     * Determines when the method execution marks the transaction for rollback.
     *
     * @return when to mark the running transaction for rollback
     */
    JEEInterceptor.InterceptorAdvise value() default JEEInterceptor.InterceptorAdvise.AFTER;

}
