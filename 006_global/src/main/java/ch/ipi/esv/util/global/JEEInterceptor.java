package ch.ipi.esv.util.global;

import java.io.Serializable;

/**
 * Serializable marker for interceptors; it declares no methods of its own.
 */
public interface JEEInterceptor extends Serializable {

    enum InterceptorAdvise {
        /**
         * skip interceptor
         */
        NEVER,
        /**
         * execute interceptor before method is called
         */
        BEFORE,
        /**
         * execute interceptor after method is executed
         */
        AFTER   
    }



}
