package ch.ipi.esv.util.type;

import javax.annotation.Nullable;

/**
 * Handling type / value casting.
 */
public class Casting {

    private Casting() {
    }

    /**
     * Casting to a desired reference type.
     * <p/>
     * N.B.: if you happen to design some collection API or something else that can name a type like this, please don't
     * ever use <b><code>&lt;T> T</code></b>, even if it looks nice! You can take care of type casts internally, but
     * keep any generic types out of the signature. Otherwise you will cause a LOT of developers damage when they get
     * used to casting without safeties and later the design changes and they have to entirely rewrite their code!
     */
    public static <T> T cast( @Nullable Object instance ) {
        // Unchecked cast with T inferred at the call site, so a type mismatch fails later where
        // the result is used, not here.
        return (T) instance;
    }

    public static <T> T cast( Class<? extends T> type, @Nullable Object instance ) {
        // Checked at runtime by Class.cast; null passes through as null.
        return type.cast( instance );
    }

    /**
     * Forced casting into a desired reference type.
     * <p/>
     * Checks the instance with {@link java.lang.Class#cast(Object)}, but the given class need not be related
     * to the target type; the result is cast to the target type unchecked.
     */
    public static <T> T force( Class<?> type, @Nullable Object instance ) {
        // Checked only against type, then cast to T unchecked. A value that is not a T fails later
        // where it is used.
        return (T) type.cast( instance );
    }

}
