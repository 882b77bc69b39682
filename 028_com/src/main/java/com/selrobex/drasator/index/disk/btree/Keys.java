package com.selrobex.drasator.index.disk.btree;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * An abstract collection of the keys along with the associated page ids
 * </p>
 */
public interface Keys<K> extends Iterable<KeysCursor<K>> {

  /**
   * Page id used when there is no page. ArrayKeys returns it for a key that sorts before the first
   * key, and for the first or last page of an empty key set.
   */
  long NULL_PAGE = -1;

  /**
   * Return the comparator used to order the keys
   *
   * @return the comparator for the keys
   */
  Comparator<K> comparator();

  /**
   * Return the page id on disk for the given key
   * <b>NOTE:</b> Caller must ensure it's a valid key
   *
   * @param theKey the key
   * @return the page id on disk
   */
  long getPage(K theKey);

  /**
   * @return the iterator over the entire set of keys and page
   */
  @Override
  KeysIterator<K> iterator();

  /**
   * @param theKey the key
   * @return an iterator over the values starting at the given key
   */
  KeysIterator<K> iteratorFrom(K theKey);

  /**
   * Partition the keys into N ranges so that each set is approximately the same size
   *
   * @param partitions the number of partitions
   * @return the keys representing the boundaries of the partitions
   */
  List<K> partitionKeys(int partitions);

  /**
   * @return the page of the first key
   */
  long getFirstPage();

  /**
   * @return the page of the last key
   */
  long getLastPage();

  /**
   * @return the total number of objects in the pages for this tree
   */
  long getObjectCount();

  /**
   * @return the total number of pages in the pages for this tree
   */
  long getPageCount();

  /**
   * @return the total number of bytes in the pages for this tree
   */
  long getByteCount();

  /**
   * Persist any changes to the keys to disk
   */
  void persist() throws IOException;

  /**
   * @return the keys io
   */
  KeysIO<K> getIO();

  /**
   * A factory for creating keys
   */
  interface Factory {
      /**
       * Create a keys instance by reading from disk using the given io and comparator
       *
       * @param io  the io
       * @param comparator the comparator
       * @return a set of keys on disk
       * @throws java.io.IOException
       */
     <K> Keys<K> create(KeysIO<K> io, Comparator<K> comparator) throws IOException;

      <K> Keys<K> create(KeysIO<K> io, KeysInfo<K> info, Comparator<K> comparator);

      /**
       * Creates an empty set of keys
       */
      <K> Keys<K> createEmpty(KeysIO<K> io, Comparator<K> comparator);
  }
}
