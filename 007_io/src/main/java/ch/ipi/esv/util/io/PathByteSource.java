/*
 * Adapts a file system path to a guava ByteSource. Each openStream call opens a fresh stream on
 * the path, and size reads the file's current size on every call, so later changes to the file
 * show up. Instances come only from wrap, which rejects a null path.
 */
package ch.ipi.esv.util.io;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * A guava {@link ByteSource byte source} whose contents come from a {@link Path path}.
 */
public class PathByteSource extends ByteSource {

    private final Path data;

    private PathByteSource(final Path data) {
        Validate.notNull(data);
        this.data = data;
    }

    @Nonnull
    public static PathByteSource wrap(final Path path) {
        return new PathByteSource(path);
    }

    @Override
    public long size() throws IOException {
        return Files.size(data);
    }

    @Override
    public InputStream openStream() throws IOException {
        return Files.newInputStream(data);
    }

    @Override
    public String toString() {
        return String.format("PathByteSource.wrap(%s)", data);
    }

}
