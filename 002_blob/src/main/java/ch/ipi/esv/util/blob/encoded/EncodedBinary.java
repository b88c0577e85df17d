package ch.ipi.esv.util.blob.encoded;

import ch.ipi.esv.util.blob.Binary;

import javax.annotation.Nonnull;

/**
 * A blob with an encoding.
 */
public interface EncodedBinary
        extends Binary {

    /**
     * Sentinel for an unknown unencoded size; Encoded maps every negative size passed to it onto
     * this value.
     */
    int UNENCODED_SIZE_UNKNOWN = -1;

    /**
     * Get the encoding of the file.
     *
     * @return The encoding.
     */
    @Nonnull
    Encoding getEncoding();

    /**
     * Get the encoded contents.
     *
     * @return The encoded contents.
     */
    @Nonnull
    Binary getEncoded();

    /**
     * Get the unencoded file size.
     *
     * @return Non-negative size or {@value EncodedBinary#UNENCODED_SIZE_UNKNOWN} if unknown.
     */
    int getUnencodedSize();
}
