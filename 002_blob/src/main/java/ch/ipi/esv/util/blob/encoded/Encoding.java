package ch.ipi.esv.util.blob.encoded;

import ch.ipi.esv.util.type.StringNamed;

import java.io.Serializable;

/**
 * An encoding.
 */
public interface Encoding
        extends Serializable,
                StringNamed {
}
