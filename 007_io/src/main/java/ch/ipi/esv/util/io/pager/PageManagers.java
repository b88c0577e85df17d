/*
 * PageManager implementations that back each Page with its own file, taken in turn from an
 * iterator of file names; the page index passed to open is not used. MappedFilePageManager maps a
 * region of pageSize bytes and, on close, truncates the file to the bytes written.
 * FileChannelPageManager writes through a channel and counts the remaining capacity itself. An
 * exhausted iterator fails in next with NoSuchElementException, as the Iterator contract requires.
 */
package ch.ipi.esv.util.io.pager;

import ch.ipi.esv.util.io.BufferUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * {@link PageManager} implementations writing each {@link Page} into a file of its own, of at most a given size.
 */
public final class PageManagers {

	private PageManagers() {
		// no instance
	}

	/**
	 * Opens each page as a memory mapped file on the next of the given file names. A closed page's file is cut to
	 * the bytes written.
	 */
	public static class MappedFilePageManager implements PageManager {

		private final int pageSize;

		private final Iterator<File> filenames;

		/**
		 * Neither the size nor the iterator is checked here, and the iterator is shared by every
		 * page this manager opens.
		 */
		public MappedFilePageManager(final int pageSize, final Iterator<File> filenames) {
			this.pageSize = pageSize;
			this.filenames = filenames;
		}

		@Override
		@Nonnull
		public Page open(final int index) throws IOException {
			// The index is ignored: pages take file names in the order the iterator yields them.
			return new MappedFilePage(filenames.next(), pageSize);
		}
	}

	/**
	 * Opens each page as a file channel on the next of the given file names.
	 */
	public static class FileChannelPageManager implements PageManager {

		private final int pageSize;

		private final Iterator<File> filenames;

		public FileChannelPageManager(final int pageSize, final Iterator<File> filenames) {
			this.pageSize = pageSize;
			this.filenames = filenames;
		}

		@Override
		@Nonnull
		public Page open(final int index) throws IOException {
			return new FileChannelPage(filenames.next(), pageSize);
		}
	}

	private static final class MappedFilePage implements Page {

		private final RandomAccessFile file;

		private final MappedByteBuffer buffer;

		/**
		 * Mapping pageSize bytes read-write enlarges a shorter file to that size. If mapping
		 * fails, the file is closed before rethrowing so its handle is not left open.
		 */
		MappedFilePage(final File f, final int pageSize) throws IOException {
			file = new RandomAccessFile(f, "rw");
			try {
				buffer = file.getChannel().map(MapMode.READ_WRITE, 0, pageSize);
			} catch (final IOException e) {
				file.close();
				throw e;
			}
		}

		@Override
		public long getRemaining() {
			// The buffer's position counts the bytes written, so remaining is pageSize minus that
			// count.
			return buffer.remaining();
		}

		@Override
		public void put(final ByteBuffer data) {
			// If the data does not fit, ByteBuffer.put throws BufferOverflowException and copies
			// nothing.
			buffer.put(data);
		}

		@Override
		public void flush() {
			buffer.force();
		}

		@Override
		public void close() throws IOException {
			// The content is forced out first, then the file is cut to the position. For example,
			// with pageSize 4096 and 100 bytes written, the file ends at 100 bytes. Both steps
			// need the channel open, so the close in finally runs after them.
			try {
				buffer.force();
				file.getChannel().truncate(buffer.position());
			} finally {
				file.close();
			}
		}
	}

	private static final class FileChannelPage implements Page {

		private final FileChannel channel;

		private long remaining;

		FileChannelPage(final File f, final int pageSize) throws IOException {
			// TRUNCATE_EXISTING empties a reused file, so remaining starts at the full pageSize.
			channel = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING);
			remaining = pageSize;
		}

		@Override
		public long getRemaining() {
			return remaining;
		}

		@Override
		public void put(final ByteBuffer data) {
			// The whole buffer is checked before writing, so data that does not fit leaves the
			// page unchanged.
			if (data.remaining() > remaining) {
				throw new BufferOverflowException();
			}
			try {
				// remaining drops by the byte count BufferUtil.writeBuffer returns.
				remaining -= BufferUtil.writeBuffer(channel, data);
			} catch (final IOException e) {
				// put declares no checked exception, so the IOException is rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void flush() throws IOException {
			// false forces only the content, not file metadata.
			channel.force(false);
		}

		@Override
		public void close() throws IOException {
			// No truncation is needed because the file only grows by the bytes actually written.
			channel.close();
		}
	}

}
