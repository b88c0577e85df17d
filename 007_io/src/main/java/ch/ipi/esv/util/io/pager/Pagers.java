package ch.ipi.esv.util.io.pager;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Pager} implementations.
 */
public final class Pagers {

	private static final Logger LOG = LoggerFactory.getLogger(Pagers.class);

	private Pagers() {
		// no instance
	}

	/**
	 * Returns a pager writing each item's {@code toString()} followed by the {@code separator} to the
	 * {@code delegate}, in the order the items were put.
	 */
	@Nonnull
	public static <T> CountingPager<T> createToStringPager(final Pager<? super String> delegate,
			final String separator) {
		// Queued, so the items reach the delegate one at a time in put order, and the delegate
		// decides which page each lands on.
		return new QueuedPager<T>() {

			@Override
			protected void internalPut(final T item) {
				// String concatenation writes a null item as the text null.
				delegate.put(item + separator);
			}

			@Override
			protected void internalNewPage() {
				delegate.newPage();
			}

			@Override
			protected void internalClose() throws IOException {
				delegate.close();
			}
		};
	}

	/**
	 * Encodes items into bytes and writes them onto the pages of a {@link PageManager}. The first page is opened
	 * by {@link #newPage()} or the first item.
	 */
	public abstract static class AbstractPager<T> implements Pager<T> {

		private final PageManager pageManager;

		/**
		 * Incremented before open is called, so a failed open still uses up its index.
		 */
		private int pageIndex = 0;

		@CheckForNull
		private Page page;

		protected AbstractPager(final PageManager pageManager) {
			this.pageManager = pageManager;
		}

		/**
		 * The number of bytes {@link #encode(Object)} returns for the item.
		 */
		protected abstract int itemSize(T item);

		/**
		 * The bytes of the item, from position to limit.
		 */
		protected abstract ByteBuffer encode(T item);

		@Override
		public synchronized void put(final T item) {
			// An item larger than a whole page still gets a fresh page, and that page's put then
			// decides what happens.
			if (!fits(itemSize(item))) {
				newPage();
			}
			currentPage().put(encode(item));
		}

		@Override
		public synchronized boolean putIfFit(final T item) {
			// fits may itself open the first page, so on a fresh pager this writes to a newly
			// opened page.
			if (!fits(itemSize(item))) {
				return false;
			}
			currentPage().put(encode(item));
			return true;
		}

		@Override
		public synchronized void newPage() {
			try {
				// The old page is closed before the next one opens, and page stays null until
				// then, so after a failed open the next call opens another page.
				closePage();
				page = pageManager.open(pageIndex++);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public synchronized void close() throws IOException {
			closePage();
		}

		private boolean fits(final int size) {
			final long remaining = currentPage().getRemaining();
			// An UNLIMITED page takes an item of any size.
			return remaining == Page.UNLIMITED || size <= remaining;
		}

		@Nonnull
		private Page currentPage() {
			// Opened lazily, and the synchronized newPage may be entered again from the
			// synchronized callers, which Java monitors allow.
			if (page == null) {
				newPage();
			}
			assert page != null;
			return page;
		}

		private void closePage() throws IOException {
			final Page p = page;
			// Cleared before closing, so a page whose close fails is never used again.
			page = null;
			if (p != null) {
				p.close();
			}
		}
	}

	/**
	 * Writes character sequences in the given charset.
	 */
	public static class TextPager extends AbstractPager<CharSequence> {

		private final Charset charset;

		public TextPager(final PageManager pageManager, final Charset charset) {
			super(pageManager);
			this.charset = charset;
		}

		@Override
		protected int itemSize(final CharSequence item) {
			// Encodes the item once to measure it and again to write it, so the size always
			// matches the bytes written.
			return encode(item).remaining();
		}

		@Override
		protected ByteBuffer encode(final CharSequence item) {
			return charset.encode(CharBuffer.wrap(item));
		}
	}

	/**
	 * Queues {@link #put(Object)}, {@link #newPage()} and {@link #close()} and hands them, in that order and one at a
	 * time, to {@link #internalPut(Object)}, {@link #internalNewPage()} and {@link #internalClose()} on a thread of
	 * its own. {@link #close()} waits until everything queued before it is done.
	 */
	public abstract static class QueuedPager<T> implements CountingPager<T> {

		/**
		 * A single thread keeps the calls in order, and being a daemon it does not keep the JVM
		 * running when close is never called.
		 */
		private final ExecutorService queue = Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder().setDaemon(true).setNameFormat("pager-%d").build());

		private final AtomicLong count = new AtomicLong();

		protected abstract void internalPut(T item);

		protected abstract void internalNewPage();

		protected abstract void internalClose() throws IOException;

		/**
		 * The number of items written so far.
		 */
		@Override
		public long getCount() {
			return count.get();
		}

		@Override
		public void put(final T item) {
			queue.execute(() -> {
				try {
					internalPut(item);
					// Counted only after a successful write; a failure is logged, the item is
					// lost, and later tasks still run.
					count.incrementAndGet();
				} catch (final RuntimeException e) {
					LOG.error("paging an item failed", e);
				}
			});
		}

		/**
		 * Queues the item like {@link #put(Object)}: whether it fits is decided when it is written.
		 * 
		 * @return always {@code true}
		 */
		@Override
		public boolean putIfFit(final T item) {
			put(item);
			return true;
		}

		@Override
		public void newPage() {
			queue.execute(() -> {
				try {
					internalNewPage();
				} catch (final RuntimeException e) {
					LOG.error("starting a new page failed", e);
				}
			});
		}

		@Override
		public void close() throws IOException {
			// A second close returns at once, and a put after close is rejected by the executor.
			if (queue.isShutdown()) {
				return;
			}
			// Submitted before shutdown, so it runs after every task queued earlier; shutdown
			// still lets queued tasks finish.
			final Future<Void> closing = queue.submit(() -> {
				internalClose();
				return null;
			});
			queue.shutdown();
			try {
				closing.get();
			} catch (final InterruptedException e) {
				// Restores the interrupt flag, while the close task may still run on the pager
				// thread.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("interrupted while closing the pager");
			} catch (final ExecutionException e) {
				// An IOException or unchecked exception from the close task is rethrown as it is,
				// and anything else is wrapped.
				Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
				Throwables.throwIfUnchecked(e.getCause());
				throw new IOException(e.getCause());
			}
		}
	}

}
