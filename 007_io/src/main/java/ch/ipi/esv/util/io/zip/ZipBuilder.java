package ch.ipi.esv.util.io.zip;

import ch.ipi.esv.util.io.visitor.AbstractFileVisitor;
import ch.ipi.esv.util.type.builder.Builder;

import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillCloseWhenClosed;

/**
 * A builder class to create ZIP archives. It follows the common builder contract but does
 * nothing on {@linkplain #close()} (other than closing the stream). Instead, a built
 * object needs to be created explicitly using the concrete {@link #build()} method, as the
 * actual return type may differ from <code>void</code>.
 * <p>
 * The <code>build()</code> method must not be called before the builder has written all
 * its entries. The {@link #finish()} method finishes without closing the underlying
 * stream.
 * 
 */
public abstract class ZipBuilder<T> implements Builder<T>, Closeable {

	private final ZipOutputStream out;
	@CheckForNull
	private String prefix;
	
	
	/**
	 * Creates a new builder on the provided {@link OutputStream}.
	 * 
	 * @param out	The stream to write to — must not be <code>null</code>.
	 */
	protected ZipBuilder(@WillCloseWhenClosed OutputStream out) {
		// An existing ZipOutputStream is reused rather than wrapped, which would otherwise nest
		// one ZIP stream inside another.
		this.out = out instanceof ZipOutputStream ? (ZipOutputStream) out : new ZipOutputStream(out);
	}
	
	
	/**
	 * Builder constructor method to build a ZIP archive that will get buffered in memory
	 * and can be read using the {@link ByteSource} returned by {@link #build()}.
	 * 
	 * @param memoryThresholdBytes	The number of bytes to write before switching to a 
	 * 								file handle.
	 * 
	 * @return	A new ZIP builder that builds a {@link ByteSource}.
	 * @throws IOException	On error.
	 */
	@Nonnull
	public static ZipBuilder<ByteSource> create(int memoryThresholdBytes) throws IOException {
		// Up to memoryThresholdBytes are kept in memory before the data spills to a temporary
		// file.
		return new ByteSourceZipBuilder(memoryThresholdBytes);
	}
	
	/**
	 * Builder constructor method that writes a ZIP archive directly into a {@link ByteSink}.
	 * <p>
	 * The stream is opened using {@link ByteSink#openBufferedStream()} and gets closed 
	 * when this builder is closed or built.
	 * 
	 * @param target	The sink to write the ZIP to.
	 * 
	 * @return	A new ZIP builder that directly writes to the {@link ByteSink}.
	 * @throws IOException	On error.
	 */
	@Nonnull
	public static ZipBuilder<?> create(ByteSink target) throws IOException {
		// The stream opened here is owned by the builder; it is released only by close() or
		// build().
		return create(target.openBufferedStream());
	}
	
	/**
	 * Builder constructor method that writes ZIP data into an {@link OutputStream}.
	 * <p>
	 * The given {@link OutputStream} gets closed when this builder is closed or built.
	 * 
	 * @param os	The stream to write to.
	 * 
	 * @return	A new ZIP builder that directly writes to the given output stream.
	 * @throws IOException	On error.
	 */
	@Nonnull
	public static ZipBuilder<?> create(@WillCloseWhenClosed OutputStream os) throws IOException {
		// The stream doubles as the build result, so build() returns this same stream after it has
		// been closed.
		return new StreamZipBuilder<>(os, os);
	}
	
	
	/**
	 * Adapts this builder to a {@link FileVisitor FileVisitor<Path>} to add a ZIP entry 
	 * for each visited file.
	 * 
	 * @param continueOnFailure	Whether file scan failures should be ignored.
	 * @param stripPrefix	The path prefix to relativize the visited file paths against, 
	 * 						or <code>null</code> to strip their root.
	 * @return	The visitor adding the visited files to this builder.
	 */
	@Nonnull
	public FileVisitor<Path> asFileVisitor(boolean continueOnFailure, @Nullable Path stripPrefix) {
		return asFileVisitor(this, continueOnFailure, stripPrefix);
	}
	
	/**
	 * Adapter method for creating anonymous {@link FileVisitor} implementations 
	 * that operate on a {@link ZipBuilder}. In particular, the actual visitor
	 * implementation is an anonymous extension of the {@link AbstractFileVisitor} 
	 * class and generates a ZIP entry for each visited file.
	 * 
	 * @param builder	The builder to wrap.
	 * @param continueOnFailure	Whether file scan failures should be ignored.
	 * @param stripPrefix	If not <code>null</code>, this method tries to 
	 * 						{@linkplain Path#relativize(java.nio.file.Path) relativize} 
	 * 						the visited file paths — note that also non-matching 
	 * 						paths will get added.
	 * 
	 * @return	A visitor instance iterating over all visited files and generating 
	 * 			ZIP entries for them. Note that this visitor does not support file
	 * 			exclusions and will always return {@link FileVisitResult#CONTINUE}
	 * 			for {@link FileVisitor#preVisitDirectory(java.lang.Object, java.nio.file.attribute.BasicFileAttributes) 
	 * 			preVisitDirectory()} and {@link FileVisitor#postVisitDirectory(java.lang.Object, java.io.IOException) 
	 * 			postVisitDirectory()}.
	 */
	@Nonnull
	private static FileVisitor<Path> asFileVisitor(ZipBuilder<?> builder, boolean continueOnFailure, @Nullable Path stripPrefix) {
		// The include predicate always accepts, so every directory is descended and every file
		// added. Directories themselves get no entries.
		return new AbstractFileVisitor(continueOnFailure, Predicates.<Path>alwaysTrue()) {
			@Override
			protected FileVisitResult doVisitFile(Path file) throws IOException {
				Path b = findBase(file);
				// ZIP entry names use '/'. For example, "C:\a\b.txt" relative to root "C:\"
				// becomes "a/b.txt". On '/' filesystems the replace changes nothing.
				String name = (b == null ? file.toString() : b.relativize(file).toString()).replace(file.getFileSystem().getSeparator(), "/");
				// The builder's prefix, if set, is still prepended to this name.
				builder.add(name, file);
				return FileVisitResult.CONTINUE;
			}
			
			private Path findBase(Path file) {
				return stripPrefix == null ? file.getRoot() : stripPrefix;
			}
		};
	}
	
	
	/**
	 * Sets a global comment for the archive. 
	 * 
	 * @param archiveComment	The comment to set — overrides any previous 
	 * 							setting.
	 * @return	Always this builder instance, to allow chaining.
	 * 
	 * @see ZipOutputStream#setComment(java.lang.String)
	 */
	@Nonnull
	public ZipBuilder<T> comment(String archiveComment) {
		// The comment is written when the archive is finished, so it may be set at any point
		// before then. ZipOutputStream rejects comments longer than 0xFFFF bytes.
		out.setComment(archiveComment);
		return this;
	}
	
	/**
	 * Configures a path prefix for all added entries.
	 * 
	 * @param prefix	The prefix to prepend to the archive paths, or <code>null</code> 
	 * 					for none.
	 * @return	Always this builder instance, to allow chaining.
	 */
	@Nonnull
	public ZipBuilder<T> prefix(@Nullable String prefix) {
		// The prefix is joined with no separator: "docs" plus "a.txt" gives "docsa.txt". Include a
		// trailing "/" for a directory.
		this.prefix = prefix;
		return this;
	}
	
	/**
	 * Adds a single ZIP entry with <em>data</em> from an input {@link Path}. This method 
	 * uses {@linkplain Files#copy(java.nio.file.Path, java.io.OutputStream) copy} to 
	 * the underlying ZIP stream.
	 * 
	 * @param entryPath	The suffix to add the prefix to, if set. The full path to the
	 * 					generated entry thus is <code>prefix + entryPath</code>.
	 * @param data	The file data to put into the entry.
	 * 
	 * @return	Always this builder instance, to allow chaining.
	 * @throws IOException	If the actual operation fails.
	 */
	@Nonnull
	public ZipBuilder<T> add(String entryPath, Path data) throws IOException {
		// putNextEntry throws a ZipException if an entry of the same name was already written.
		openEntry(createEntry(entryPath));
		// If the copy throws, closeEntry is skipped and the entry stays open.
		Files.copy(data, out);
		closeEntry();
		return this;
	}
	
	/**
	 * Adds a single ZIP entry with <em>data</em> from a {@link ByteSource}. The contents 
	 * are copied to the target stream directly using {@link ByteSource#copyTo(java.io.OutputStream) 
	 * ByteSource.copyTo(ZipOutputStream)}.
	 * 
	 * @param entryPath	The suffix to add the prefix to, if set. The full path to the
	 * 					generated entry thus is <code>prefix + entryPath</code>.
	 * @param data	The {@link ByteSource} to put into the entry.
	 * 
	 * @return	Always this builder instance, to allow chaining.
	 * @throws IOException	If the actual operation fails.
	 */
	@Nonnull
	public ZipBuilder<T> add(String entryPath, ByteSource data) throws IOException {
		openEntry(createEntry(entryPath));
		data.copyTo(out);
		closeEntry();
		return this;
	}
	
	/**
	 * Adds all byte resources from a source map with keys specifying the paths to
	 * add. ZIP entries are added in the {@link Map#entrySet() entrySet} iteration 
	 * order.
	 * 
	 * @param entries	The sources to copy — may be empty but not <code>null</code>.
	 * @return	Always this builder instance, to allow chaining.
	 * @throws IOException	If the actual operation fails.
	 */
	@Nonnull
	public ZipBuilder<T> addAll(Map<String, ByteSource> entries) throws IOException {
		for(Map.Entry<String, ByteSource> entry : entries.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
		return this;
	}
	
	private ZipEntry createEntry(String entryPath) {
		String name = prefix == null ? entryPath : prefix + entryPath;
		// ZipEntry rejects names longer than 0xFFFF bytes.
		return new ZipEntry(name);
	}
	
	private void openEntry(ZipEntry e)  throws IOException {
		out.putNextEntry(e);
	}
	
	private void closeEntry()  throws IOException {
		out.closeEntry();
		// Flushing after each entry pushes its compressed bytes through to the target stream.
		out.flush();
	}
	
	
	/**
	 * Completes a ZIP archive creation. This must be done before you can build the
	 * result. This implementation <em>finishes</em> the builder by finishing 
	 * the ZIP stream and flushing it.
	 * 
	 * @throws IOException	If the actual operation fails.
	 */
	protected void finish() throws IOException {
		// finish writes the central directory, without which the archive cannot be read. The
		// stream stays open.
		out.finish();
		out.flush();
	}
	
	/**
	 * Closes the underlying stream. This does <em>not</em> trigger {@link #finish()},
	 * this must be done manually.
	 */
	@Override
	public void close() throws IOException {
		// ZipOutputStream.close() itself finishes the archive if that has not happened yet.
		out.close();
	}
	
	
	private static class StreamZipBuilder<T, O extends OutputStream> extends ZipBuilder<T> {
		
		private final O os;
		private final T result;
		
		
		public StreamZipBuilder(@WillCloseWhenClosed O out, T result) {
			super(out);
			
			this.os = out;
			this.result = result;
		}
		

		@Nonnull
		protected O getOutputStream() {
			return os;
		}
		
		@Override
		public T build() {
			try{
				finish();
				// Closing here also closes the caller's stream; the builder cannot be used after
				// build().
				close();
				return result;
			} catch(IOException e) {
				// build() declares no checked exceptions, so an IOException is rethrown unchecked.
				throw Throwables.propagate(e);
			}
		}
		
		@Override
		public void close() throws IOException {
			super.close();
			// The ZIP stream is closed first so its remaining bytes reach os. If that close
			// throws, os.close() is not reached.
			os.close();
		}
	}
	
	/**
	 * A ZIP builder that buffers the contents in memory until a configured threshold is reached.
	 */
	private static class ByteSourceZipBuilder extends ZipBuilder.StreamZipBuilder<ByteSource, FileBackedOutputStream> {

		
		public ByteSourceZipBuilder(int memoryThresholdBytes) {
			// The empty ByteSource is never returned, because build() below returns the buffered
			// contents instead. The true flag lets the temporary file be deleted on finalization.
			super(new FileBackedOutputStream(memoryThresholdBytes, true), ByteSource.empty());
		}
		
		@Override
		public ByteSource build() {
			try{
				finish();
				close();
				// The returned source reads the buffered archive from memory or from the temporary
				// file, and it stays readable after close.
				return getOutputStream().asByteSource();
			} catch(IOException e) {
				throw Throwables.propagate(e);
			}
		}
	}
}
