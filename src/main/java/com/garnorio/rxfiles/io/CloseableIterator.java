package com.garnorio.rxfiles.io;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

/**
 * A closeable iterator.
 *
 * NOTE: only a restricted subset of the methods in {@link Iterators} is
 * exposed here. For instance, there is no count() method because that would
 * consume the iterator, and there are no limit() or skip() methods. The
 * underlying iterator is not exposed.
 */
public final class CloseableIterator<E> implements Closeable, Iterator<E>, Serializable {

  /**
   * Return a closeable iterator for the given iterable/closeable.
   */
  public static <E, C extends Iterable<E> & Closeable> CloseableIterator<E> from(C closeableIterable) {
    // The iterator is taken once here, so closing the result closes the iterable that produced it.
    return new CloseableIterator<>(closeableIterable.iterator(), closeableIterable);
  }

  private final Iterator<E> iterator;
  private final Closeable closeable;

  private CloseableIterator(Iterator<E> iterator, Closeable closeable) {
    // Both references are required; a null in either fails at construction rather than at first
    // use.
    this.iterator = Preconditions.checkNotNull(iterator);
    this.closeable = Preconditions.checkNotNull(closeable);
  }

  /**
   * Return a new iterator where each value has been transformed by the given
   * function, sharing this iterator's closeable reference.
   *
   * The underlying lazy view semantics are preserved in that the transform is
   * applied late, on demand.
   */
  public <R> CloseableIterator<R> map(Function<? super E, R> function) {
    // The mapped iterator shares the same closeable, so closing either one closes the same
    // resource.
    return new CloseableIterator<>(Iterators.transform(iterator, function), closeable);
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public E next() {
    return iterator.next();
  }

  @Override
  public void remove() {
    // Removal goes straight to the underlying iterator and fails wherever that iterator does not
    // support it.
    iterator.remove();
  }

  @Override
  public void close() throws IOException {
    // Closing does not stop iteration itself; later calls go to the underlying iterator as usual.
    closeable.close();
  }
}
