package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.bridge.iteration.Splitr;
import ch.ipi.esv.util.type.bridge.iteration.Splitrable;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class IPIConsumers {
  /**
   * Provide the consumer API for iterables and iterators where the basic operation has to be
   * expressed as a call to {@link #add(Object) add}.
   * <p/>
   * As well, it implements the {@code Consumer} interface for {@code splitrs}.
   * 
   * @param <T>
   *          the type to accept
   */
  public static abstract class ItemCollectingSupport<T, C extends ItemCollectingSupport<T, C>>
      implements ItemCollecting<T, C> {
    @SuppressWarnings("unchecked")
    @Nonnull
    protected C self() {
      return Casting.<C> cast(this);
    }

    @Override
    public C addAll(Iterator<? extends T> items) {
      while (items.hasNext()) {
        final T next = items.next();
        add(next);
      }
      return self();
    }

    @Override
    public C add(T... items) {
      return addAll(Arrays.asList(items));
    }

    @Override
    public C addAll(Iterable<? extends T> items) {
      return addAll(items.iterator());
    }

    @Override
    public C addAll(Splitrable<? extends T> items) {
      return addAll(items.spliterator());
    }

    @Override
    public C addAll(Splitr<? extends T> items) {
      items.forEachRemaining(this);
      return self();
    }

    @Override
    public void accept(T t) {
      add(t);
    }
  }

  /**
   * A standard implementation of {@link CombiningItemCollecting} based on arrays.
   * <p/>
   * This implementation provides the core part of such classes, namely {@link #accept(Object)
   * accept}, and manages a growing array which is accessible via the
   * {@code protected T[] getContents()} method and {@code protected int getSize() size}.
   * 
   * @param <T>
   *          the element type
   * @param <C>
   *          the "this" type
   * 
   * @see Collection#add(Object)
   */
  public static class AbstractArrayBasedItemCollecting<T, C extends AbstractArrayBasedItemCollecting<T, C>>
      implements CombiningItemCollecting<T, C> {
    private Object[] contents;
    private int size;

    protected AbstractArrayBasedItemCollecting(int initialCapacity) {
      this.contents = new Object[initialCapacity];
      this.size = 0;

    }

    @Nonnull
    protected List<T> getContentsList() {
      return Arrays.asList(getContents()).subList(0, getSize());
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    protected T[] getContents() {
      return (T[]) Casting.cast(contents);
    }

    @Nonnegative
    protected int getSize() {
      return size;
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    protected C self() {
      return Casting.<C> cast(this);
    }

    /**
     * Hook called for every item before it is stored; does nothing by default.
     */
    @SuppressWarnings("static-method")
    protected void inspect(T item) {
    }

    @Override
    public void accept(T t) {
      inspect(t);
      ensureCapacity(size + 1);
      contents[size++] = t;
    }

    @Override
    public C add(T item) {
      accept(item);
      return self();
    }

    @Override
    public C add(T... items) {
      for (final T t : items) {
        inspect(t);
      }
      ensureCapacity(size + items.length);
      System.arraycopy(items, 0, contents, size, items.length);
      size += items.length;
      return self();
    }

    @Override
    public C addAll(Iterable<? extends T> items) {
      if (items instanceof Collection) {
        final Collection<?> collection = (Collection<?>) items;
        ensureCapacity(size + collection.size());
      }
      for (final T item : items) {
        add(item);
      }
      return self();
    }

    @Override
    public C addAll(Iterator<? extends T> items) {
      while (items.hasNext()) {
        add(items.next());
      }
      return self();
    }

    @Override
    public C addAll(Splitrable<? extends T> items) {
      return addAll(items.spliterator());
    }

    @Override
    public C addAll(Splitr<? extends T> items) {
      final long s = size;
      final long es = items.estimateSize();
      // an unknown size is reported as Long.MAX_VALUE
      ensureCapacity(Ints.saturatedCast(s + (es == Long.MAX_VALUE ? 0 : es)));
      items.forEachRemaining(this);
      return self();
    }

    @Override
    public C combine(C other) {
      return addAll(other.getContentsList());
    }

    private void ensureCapacity(int minCapacity) {
      if (contents.length < minCapacity) {
        contents = Arrays.copyOf(contents, expandedCapacity(contents.length, minCapacity));
      }
    }

    private static int expandedCapacity(int oldCapacity, int minCapacity) {
      if (minCapacity < 0) {
        // the required size overflowed int
        throw new AssertionError("cannot store more than MAX_VALUE items");
      }
      int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
      if (newCapacity < minCapacity) {
        newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
      }
      if (newCapacity < 0) {
        newCapacity = Integer.MAX_VALUE;
      }
      return newCapacity;
    }
  }
}
