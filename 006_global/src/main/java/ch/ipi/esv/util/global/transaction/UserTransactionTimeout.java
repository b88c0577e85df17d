package ch.ipi.esv.util.global.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Describes that a method wrapped within an {@link javax.transaction.UserTransaction} must be terminated after timeout
 * to avoid endless changes.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UserTransactionTimeout {

    /**
     * After some time transactions must be terminated, so not to end up in an endless transaction.
     *
     * @return the maximum time slot of changes in any unit
     */
    long value() default 0;


    /**
     * The {@code unit} in which the interval value measures.
     *
     * @return the time unit
     */
    TimeUnit unit() default TimeUnit.SECONDS;

}
