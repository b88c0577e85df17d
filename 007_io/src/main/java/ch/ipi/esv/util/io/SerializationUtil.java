package ch.ipi.esv.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization helper functions. Support for writing as well as reading specific objects to/from a file is
 * available. Wrappers around {@link ObjectInputStream} and {@link ObjectOutputStream} take care of resource-handling,
 * which can be found in method {@link #serializeObjectToFile(File, Serializable)} and in
 * {@link #deserializeObjectFromFile(File)} for it's counterpart.
 * @see ObjectOutputStream
 * @see ObjectInputStream
 */
public final class SerializationUtil {

    private SerializationUtil() {
        // not instantiable
    }

    /**
     * Writes the provided {@code Serializable} into a file. The caller assures that the provided
     * {@code obj} is indeed serializable before this method call. The {@link ObjectOutputStream} and the underlying
     * file stream are closed when this method returns. If no exception is thrown (this method can only throw
     * {@link IOException}) during serialization, then the file will contain the written object.
     * @param filename target file the object should be written to (non-null)
     * @param obj the object which is to be written
     * @throws IOException if an I/O error occurs
     */
    public static void serializeObjectToFile(final File filename, final Serializable obj) throws IOException {
        // Resources close in reverse order, encoder before file. Creating the ObjectOutputStream
        // already writes the stream header, and an existing file is truncated.
        try (final FileOutputStream os = new FileOutputStream(filename);
                ObjectOutputStream encoder = new ObjectOutputStream(os)) {
            encoder.writeObject(obj);
            // Pushes the object stream's buffered block data to the file stream before it is
            // flushed and closed.
            encoder.flush();
            os.flush();
        }
    }

    /**
     * Reads an existing file and deserialize it's content into {@code java objects}. If the given file cannot be read
     * or if the file is not in a valid java serialization format, this method will raise a {@link IOException}. Passing
     * a file which contains classes unknown to the runtime might raise a {@link ClassNotFoundException} and
     * thus this too number among exceptions the caller has to expect. The handle to the input stream of the file will
     * be linked into a {@link ObjectInputStream input stream}, which will be closed when this method return.
     * @param filename the input file which is to be read (non-null)
     * @return the serializable object of the file
     * @throws IOException if an I/O error occurs while reading the file
     * @throws ClassNotFoundException propagate any exception which describes the failure during deserialization
     * @see ObjectInputStream
     */
    public static <T extends Serializable> T deserializeObjectFromFile(final File filename)
            throws IOException, ClassNotFoundException {
        // Creating the ObjectInputStream reads the stream header. A file in another format fails
        // here with a StreamCorruptedException, and an empty file with an EOFException.
        try (final FileInputStream is = new FileInputStream(filename);
                ObjectInputStream decoder = new ObjectInputStream(is)) {
            // The cast is unchecked. A type mismatch shows up as a ClassCastException at the
            // caller's assignment, not here.
            @SuppressWarnings("unchecked")
            final T result = (T) decoder.readObject();
            return result;
        }
    }

}
