package com.selrobex.drasator.index.disk.btree;

import com.google.common.collect.PeekingIterator;

/**
 * <p>
 * An iterator with extra support for interacting with pages
 * </p>
 */
public interface KeysIterator<T> extends PeekingIterator<KeysCursor<T>> {

  /**
   * Skip to the page containing the supplied element. Note the page doesn't have to actually contain the data.
   * After the iterator is skipped, peek must be called to obtain the new entry.
   *
   * @param element the element to skip to
   * @return true if there are entries left after skipping, false otherwise
   */
  boolean skipToPageContaining(T element);

  /**
   * @return the estimated number of entries left in this iterator
   */
  long estimatedSize();
}
