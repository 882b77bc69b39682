/*
 * Holds a B-tree's separator keys in a sorted in-memory array, with a parallel array of page ids
 * in which index i belongs to key i. Lookups binary-search the keys and map the resulting position
 * to a page id. Iterators walk both arrays together and hand out reused cursors. Persisting
 * streams keys and pages back through the keys io. Instances are built from an ArrayKeysInfo,
 * either read through the io or supplied by the factory.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Array based keys, held fully in memory
 */
public final class ArrayKeys<K> extends AbstractKeys<K> {

  private final SortedArray<K> mData;

  private long[] mPageIDs;

  /**
   * Create the keys by reading them with the given io
   *
   * @throws IOException
   */
  public ArrayKeys(KeysIO<K> keysIO, Comparator<K> comparator) throws IOException {
      // The io must return an ArrayKeysInfo; any other non-null KeysInfo fails this cast with
      // ClassCastException.
      this(keysIO, (ArrayKeysInfo<K>) keysIO.read(), comparator);
  }

    public ArrayKeys(KeysIO<K> keysIO, ArrayKeysInfo<K> theBTreeInfo, Comparator<K> comparator) {
        super(keysIO, comparator, theBTreeInfo.getObjectCount(), theBTreeInfo.getByteCount());
        mData = SortedArray.build(theBTreeInfo.getKeysArray(), theBTreeInfo.getArraySize(), mComparator);

        mPageIDs = theBTreeInfo.getPagesArray();

        // A mismatch between the key and page counts is only logged, so construction still
        // completes.
        if (mData.sizeAsInt() > mPageIDs.length) {
            LOGGER.warn("Invalid index metadata: " + mData.sizeAsInt() + " > " + mPageIDs.length);
        }
    }

  /**
   * Copy constructor
   *
   * @param theKeys the keys to make a copy of
   */
  protected ArrayKeys(ArrayKeys<K> theKeys) {
    super(theKeys);
    // big copies here
    mPageIDs = Arrays.copyOf(theKeys.mPageIDs, theKeys.mPageIDs.length);
    mData = theKeys.mData.copy();
  }

  @Override
  public Comparator<K> comparator() {
    return mData.comparator();
  }

  @Override
  public void persist() throws IOException {
    // Both iterators stop at the key count, so the io receives exactly one page id per key,
    // together with the totals this instance was built with.
    mKeysIO.write(new IteratorKeysInfo<>(mData.iterator(), pageIterator(), mObjectCount, mByteCount));
  }

  @Override
  public long getPage(K key) {
    int pos = mData.search(key);

    if (pos >= 0) {
      return mPageIDs[pos];
    }

    // search returns an index on an exact hit and a negative value otherwise. -1 means the key
    // sorts before every stored key, so no page covers it; other negative results are turned into
    // a page position by ArrayUtil.normalizeBefore.
    if (pos == -1) {
      return NULL_PAGE; // before the first key
    }

    return mPageIDs[ArrayUtil.normalizeBefore(pos)];
  }

  @Override
  public KeysIterator<K> iteratorFrom(K key) {
    int aPos = mData.searchBefore(key);

    // The iterator starts at the position searchBefore returns for the key and runs through the
    // last key.
    return new Itr(aPos, mData.sizeAsInt());
  }

  @Override
  public KeysIterator<K> iterator() {
    return new Itr(0, mData.sizeAsInt());
  }

  /**
   * Ids are drawn from a full key iterator, so they come in key order and stop at the key count
   * even when the page array is longer.
   */
  public LongIterator pageIterator() {

    return new LongIterator() {
      KeysIterator<K> mIt = ArrayKeys.this.iterator();

      @Override
      public long next() {
          return mIt.next().page;
      }

      @Override
      public boolean hasNext() {
        return mIt.hasNext();
      }
    };
  }

  @Override
  public long getFirstPage() {
    // The key count is checked rather than the page array, so empty keys give NULL_PAGE at either
    // end.
    return mData.size() <= 0 ? NULL_PAGE : mPageIDs[0];
  }

  @Override
  public long getLastPage() {
    return mData.size() <= 0 ? NULL_PAGE : mPageIDs[mData.sizeAsInt() - 1];
  }

  @Override
  public List<K> partitionKeys(int partitions) {
    // With fewer keys than partitions, every key is returned, so the list can be shorter than
    // requested. Otherwise the key at each multiple of size/partitions is taken. For 10 keys in 3
    // partitions the block is 3, giving keys 0, 3 and 6, and the remainder joins the last range. A
    // partitions value of 0 reaches the division and throws ArithmeticException.
    if (mData.sizeAsInt() < partitions) {
      return Lists.newArrayList(mData.iterator());
    }

    int aBlockSize = mData.sizeAsInt() / partitions;

    List<K> aResult = Lists.newArrayListWithExpectedSize(partitions);

    for (int i = 0; i < partitions; i++) {
      int aStart = i * aBlockSize;
      aResult.add(mData.getAt(aStart));
    }

    return aResult;
  }

  @Override
  public long getPageCount() {
    // One page per key, so the page count equals the number of keys.
    return mData.size();
  }

  @Override
  public KeysIO<K> getIO() {
    return mKeysIO;
  }

  /**
   * next and peek each reuse one cursor object, so a caller must copy its fields before advancing.
   * peek reads the same position that next will return.
   */
  private class Itr extends UnmodifiableIterator<KeysCursor<K>> implements KeysIterator<K> {

    private int mEnd;

    private int mPos;

    private KeysCursor<K> mCursor = new KeysCursor<>();

    private KeysCursor<K> mPeeked = new KeysCursor<>();

      private int mEstimatedSize;

    public Itr(int theStart, int theEnd) {
      mPos = theStart;
      mEnd = theEnd;
      // Computed once and not reduced as the iterator advances. A start of 0 and end of 5 give 5.
      mEstimatedSize = mEnd - mPos;
    }

    @Override
    public boolean hasNext() {
      return mPos < mEnd;
    }

    @Override
    public KeysCursor<K> peek() {
        mPeeked.key = mData.getAt(mPos);
        mPeeked.page = mPageIDs[mPos];
        mPeeked.index = mPos;
        return mPeeked;
    }

    @Override
    public KeysCursor<K> next() {
        mCursor.key = mData.getAt(mPos);
        mCursor.page = mPageIDs[mPos];
        mCursor.index = mPos;
        mPos++;
        return mCursor;
    }

    @Override
    public boolean skipToPageContaining(K element) {

      if (hasNext()) {

        // The iterator moves only when the target sorts after the current key. In that case the
        // search is limited to the range from the current position to the end. A target at or
        // before the current key leaves the position unchanged.
        int aCmp = mComparator.compare(element, mData.getAt(mPos));

        if (aCmp > 0) {
          // we may have to scan the previous values
          mPos = mData.searchBefore(element, mPos, mEnd);
        }
      }

      return hasNext();
    }

      @Override
      public long estimatedSize() {
          return mEstimatedSize;
      }
  }

  /**
   * The info-taking create requires an ArrayKeysInfo, and createEmpty builds from an info with no
   * keys, no pages and zero totals.
   */
  public static class Factory implements Keys.Factory {
      @Override
      public <K> Keys<K> create(KeysIO<K> io, Comparator<K> comparator) throws IOException {
          return new ArrayKeys<>(io, comparator);
      }

      @Override
      public <K> Keys<K> create(KeysIO<K> io, KeysInfo<K> info, Comparator<K> comparator) {
          return new ArrayKeys<>(io, (ArrayKeysInfo<K>) info, comparator);
      }


      @Override
      public <K> Keys<K> createEmpty(KeysIO<K> io, Comparator<K> comparator) {
          return new ArrayKeys<>(io, new ArrayKeysInfo<K>(), comparator);
      }
  }
}
