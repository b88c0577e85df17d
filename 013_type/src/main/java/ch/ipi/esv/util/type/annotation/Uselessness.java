/*
 * Holds one static helper that always throws UnsupportedOperationException; its generic return
 * type lets a throwing call stand where any value is expected.
 */
package ch.ipi.esv.util.type.annotation;

public class Uselessness {
    private Uselessness() {}

    public static <T> T unsupported(final String operation) {
        throw new UnsupportedOperationException(operation);
    }
}
