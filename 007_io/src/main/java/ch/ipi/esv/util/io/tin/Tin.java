package ch.ipi.esv.util.io.tin;

import com.google.common.base.Optional;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.FileWriteMode;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Tin collects binary resources and allows to "read" its content accessing a map-like {@link ByteSource} interface.
 * 
 * A Tin is locally resolvable by using the {@link TinURLStreamHandler}.
 * 
 */
public interface Tin extends Closeable {

	@Nonnull
	String getName();

	@Nonnull
	Map<String, ByteSource> asMap();

	/**
	 * A missing path gives an absent Optional, never null. The URL handler turns this into
	 * TinPathNotFoundException.
	 */
	@Nonnull
	Optional<ByteSource> get(String path);

	@Nonnull
	Path createFile(String path, FileAttribute<?>... attributes) throws IOException;

	@Nonnull
	ByteSink createSink(String path, FileWriteMode... modes) throws IOException;

	/**
	 * The source may be null here, unlike in copy.
	 */
	@Nonnull
	ByteSource link(String name, @Nullable ByteSource source);

	@Nonnull
	ByteSource copy(String name, ByteSource source) throws IOException;

}
