/*
 * Wraps iterators in two ways. limit caps how many elements are read from a source. split divides
 * one source into a prefix of leading elements that pass a predicate, plus a remainder. In split
 * both iterators share the same source and the PrefixIterator's one-element lookahead (next,
 * fetched, finished). The remainder may be used only once the prefix reports no more elements;
 * before that it throws IllegalStateException. The element that first fails the test is held and
 * comes out as the remainder's first element.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Predicate;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

public class IPIIterators {
  private IPIIterators() {
  }

  /**
   * Return a limited view to an iterator. This function is safe to use "in the middle" of an
   * existing iterator and synchronizes access to the state.
   */
  @Nonnull
  public static <T> Iterator<T> limit(@Nonnegative final int count, final Iterator<T> source) {
    Validate.isTrue(count >= 0);
    final AtomicInteger remaining = new AtomicInteger(count);
    return new Iterator<T>() {
      @Override
      synchronized
      public boolean hasNext() {
        // The count is checked first so the source is not queried once the limit is used up. For
        // example, a count of 2 over [a, b, c] yields a and b, then reports false and leaves c
        // unread in the source.
        return remaining.get() > 0 && source.hasNext();
      }

      @Override
      synchronized
      public T next() {
        if (!hasNext())
          throw new NoSuchElementException();
        remaining.decrementAndGet();
        return source.next();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Nonnull
  public static <T> Tuple2<Iterator<T>, Iterator<T>> split(Iterator<T> source,
      Predicate<? super T> test) {
    final PrefixIterator<T> prefix = new PrefixIterator<>(source, test);
    return Tuples.pair(prefix, prefix.getRemainder());
  }

  private static class PrefixIterator<T> implements Iterator<T> {
    private final Iterator<T> source;
    private final Predicate<? super T> test;

    /**
     * fetched being true means no element is buffered. finished being true means the prefix is
     * over, either because the source ran out or because the buffered element failed the test.
     */
    private boolean fetched = true;
    private boolean finished = false;
    private T next;

    private PrefixIterator(Iterator<T> source, Predicate<? super T> test) {
      this.source = source;
      this.test = test;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    synchronized
    public boolean hasNext() {
      // A fetch happens only when nothing is buffered, so repeated hasNext calls do not advance
      // the source.
      if (!finished && fetched)
        fetchNext();
      return !finished;
    }

    private void fetchNext() {
      if (source.hasNext()) {
        next = source.next();
        final boolean pass = test.apply(next);
        // A failing element stays in next with fetched false, so Remainder can still return it.
        // For example, the test x < 3 over [1, 2, 5, 1] gives the prefix 1, 2, and the remainder
        // gives 5, 1.
        finished = !pass;
        fetched = false;
      } else {
        finished = true;
      }
    }

    @Override
    synchronized
    public T next() {
      if (!hasNext())
        throw new NoSuchElementException();
      return internalNext();
    }

    private T internalNext() {
      assert !fetched;
      final T n = next;
      next = null;
      fetched = true;
      return n;
    }

    public Iterator<T> getRemainder() {
      return new Remainder();
    }

    private class Remainder implements Iterator<T> {
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

      private void ensureRemainderState() {
        if (PrefixIterator.this.hasNext())
          throw new IllegalStateException("the prefix iterable still has elements");
      }

      @Override
      synchronized
      public boolean hasNext() {
        // This locks the outer PrefixIterator, the same monitor its hasNext and next use, so both
        // iterators see the shared lookahead state together.
        synchronized (PrefixIterator.this) {
          ensureRemainderState();
          // A false fetched here means the failing element that ended the prefix is still pending.
          return !fetched || source.hasNext();
        }
      }

      @Override
      public T next() {
        synchronized (PrefixIterator.this) {
          ensureRemainderState();
          // the element that ended the prefix is still pending
          if (!fetched)
            return internalNext();

          return source.next();
        }
      }
    }
  }
}
