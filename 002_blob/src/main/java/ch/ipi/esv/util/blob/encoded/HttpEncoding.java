/*
 * Lists the supported encodings; each constant carries the lower-case name that
 * Encoders.getEncodingByName matches after lower-casing its input.
 */
package ch.ipi.esv.util.blob.encoded;

/**
 * Enumeration of predefined and supported encodings.
 */
public enum HttpEncoding
        implements Encoding {
    ID("identity"),
    GZ("gzip"),
    LZ4("lz4"),
    SNAPPY("snappy"),
    SNAPPY_FRAMED("x-snappy-framed"),;
    private final String name;

    private HttpEncoding(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
