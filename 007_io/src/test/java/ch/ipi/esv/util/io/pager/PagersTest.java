/*
 * Drives pagers that split written items into page files. Each manager takes file names from a
 * lazy iterator, and every file it draws is recorded in opened, so pages() reads back exactly the
 * files used, in order. The tests cover byte-size page limits for both managers, the single worker
 * thread of QueuedPager with its error and close handling, and a pager that writes each item's
 * toString followed by a separator.
 */
package ch.ipi.esv.util.io.pager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.io.EncodingUtil;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PagersTest {

	@TempDir
	Path tmp;

	private final List<File> opened = new ArrayList<>();

	private Iterator<File> filenames() {
		return IntStream.range(0, 10).mapToObj(i -> {
			File f = tmp.resolve("page" + i + ".txt").toFile();
			opened.add(f);
			return f;
		}).iterator();
	}

	private PageManager manager(boolean mapped, int pageSize) {
		// Both manager constructors take the page size and the name iterator, so one function type
		// can pick either.
		BiFunction<Integer, Iterator<File>, PageManager> m = mapped ? PageManagers.MappedFilePageManager::new
				: PageManagers.FileChannelPageManager::new;
		return m.apply(pageSize, filenames());
	}

	private List<String> pages() throws IOException {
		List<String> result = new ArrayList<>();
		for (File f : opened) {
			result.add(Files.readString(f.toPath()));
		}
		return result;
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void textPagerFillsPagesOfBothManagers(boolean mapped) throws IOException {
		Pagers.TextPager pager = new Pagers.TextPager(manager(mapped, 10), EncodingUtil.UTF8);
		pager.put("abcd");
		pager.put("efgh");
		// 8 bytes already written plus 3 would make 11, past the limit of 10.
		pager.put("ijk"); // 11 bytes: starts the second page
		assertFalse(pager.putIfFit("lmnopqrs"), "8 bytes do not fit the 7 left");
		// Three bytes join the second page, which then holds 6 of 10.
		assertTrue(pager.putIfFit("lä")); // 3 bytes in UTF-8
		pager.newPage();
		pager.put("z");
		// 18 bytes never fit a page of 10, even an empty one.
		assertThrows(BufferOverflowException.class, () -> pager.put("longer than a page"));
		pager.close();

		// The run leaves a fourth file that is empty.
		assertEquals(List.of("abcdefgh", "ijklä", "z", ""), pages());
	}

	@Test
	void queuedPagerKeepsFifoOrderOnOneThread() throws IOException {
		// Both lists are synchronized because internalPut runs on the pager's worker thread while
		// the test reads them.
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
		Pagers.QueuedPager<Integer> pager = new Pagers.QueuedPager<Integer>() {
			@Override
			protected void internalPut(Integer item) {
				threads.add(Thread.currentThread());
				// Item 13 fails, and the pager must carry on with the items after it.
				if (item == 13) {
					throw new IllegalStateException("unlucky");
				}
				log.add(String.valueOf(item));
			}

			@Override
			protected void internalNewPage() {
				log.add("|");
			}

			@Override
			protected void internalClose() throws IOException {
				log.add("closed");
				throw new IOException("disk gone");
			}
		};
		for (int i = 0; i < 30; i++) {
			pager.put(i);
			if (i % 10 == 9) {
				pager.newPage();
			}
		}
		// The IOException from internalClose reaches the caller of close.
		assertEquals("disk gone", assertThrows(IOException.class, pager::close).getMessage());
		pager.close(); // a second close does nothing

		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			if (i != 13) {
				expected.add(String.valueOf(i));
			}
			if (i % 10 == 9) {
				expected.add("|");
			}
		}
		expected.add("closed");
		assertEquals(expected, log);
		assertEquals(29, pager.getCount(), "the failed item is not counted");
		// Every item ran on one thread, and that thread is not the test's own.
		assertEquals(1, threads.stream().distinct().count());
		assertNotEquals(Thread.currentThread(), threads.get(0));
		// After close, puts are refused.
		assertThrows(RejectedExecutionException.class, () -> pager.put(99));
	}

	@Test
	void toStringPagerWritesSeparatedItems() throws IOException {
		Pager<CharSequence> text = new Pagers.TextPager(manager(false, 1024), EncodingUtil.UTF8);
		// The separator follows every item, the last on a page included, and newPage starts the
		// second file.
		CountingPager<Object> pager = Pagers.createToStringPager(text, "\n");
		pager.put(1);
		pager.put("two");
		pager.newPage();
		pager.put(List.of(3, 4));
		pager.close();

		assertEquals(3, pager.getCount());
		assertEquals(List.of("1\ntwo\n", "[3, 4]\n"), pages());
	}
}
