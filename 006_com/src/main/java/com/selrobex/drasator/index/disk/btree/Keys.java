package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.Copyable;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public interface Keys<K> extends Copyable<Keys<K>>, Iterable<KeysCursor<K>> {

    public static final long NULL_PAGE = -1;

    /**
     * A factory which can create an instance of the Keys interface.
     */
    public interface Factory {
        /**
         * Create a new Keys object using the specified KeysIO strategy.
         *
         * @param theKeysIO     the io strategy
         * @param theComparator the key comparator
         * @param <K>           the key type
         * @return the Keys object configured with the specified strategy
         * @throws IOException if the keys can not be read from the io strategy
         */
        public <K> Keys<K> create(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException;
    }

    public Comparator<K> comparator();

    public long getPage(K theKey);

    public void insert(K theKey, long thePageID);

    public void delete(K theKey);

    public void update(K theKey, long thePageID);

    public void persist() throws IOException;

    public KeysIterator<K> iterator();

    public KeysIterator<K> iteratorFrom(K theKey);

    public long size();

    public List<K> partitionKeys(int theCount);

    public long getFirstPage();

    public long getLastPage();

    public long getTotalSize();

    public void updateTotalSize(long theAmount);

    public void clear();
}
