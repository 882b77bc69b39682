package com.selrobex.drasator.dht;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cache.SupportsCache;
import com.google.errorprone.annotations.MustBeClosed;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>A disk-based hash table in which keys and values are byte arrays.  Values may be updated, which operation may cause
 * the resulting value to be a different size than the original value, as long as the actual length is replaced by the
 * new value, and not just the capacity.</p>
 *
 */
public interface DiskHashTable extends SupportsCache, Closeable {

    /**
     * Return {@code true} if the value associated with the specified key is non-null in the hash table.
     * @param theKey the key
     */
    boolean contains(byte[] theKey) throws IOException;

    /**
     * Return the <i>value</i> associated with the specified <i>key</i> in the hash table.
     * @param theKey the key
     * @return the value, of {@code null} if not present or if the associated value is {@code null}
     * @throws IOException in case of an IO error
     */
    byte[] get(byte[] theKey) throws IOException;

    /**
     * Set the <i>value</i> associated with the specified <i>key</i> in the hash table.
     * @param theKey the key
     * @param theValue the value
     * @throws IOException in case of an IO error
     */
    void put(byte[] theKey, byte[] theValue) throws IOException;

    /**
     * If the value associated with the specified key is not in the hash table or is {@code null}, set it to the specified <i>value</i>
     * and return {@code null}.  Otherwise return the associated value and make no changes.
     * @param theKey the key
     * @param theValue the value
     * @return the previous value associated with this key, if present, or {@code null}
     * @throws IOException in case of an IO error
     */
    byte[] putIfAbsent(byte[] theKey, byte[] theValue) throws IOException;

    /**
     * Remove the <i>value</i> associated with the specified <i>key</i> from the hash table.
     * @param theKey the key
     * @return the value or {@code null} if not present
     * @throws IOException in case of an IO error
     */
    byte[] remove(byte[] theKey) throws IOException;

    /**
     * Create an {@link EntryUpdater} which may be used to inspect and update values which are associated with the specified key.
     * @param theKey the key
     * @return the updater
     * @throws IOException in case of an IO error
     */
    EntryUpdater update(byte[] theKey) throws IOException;

    /**
     * Flush any pending updates and persist the hash table's state to disk.
     * @throws IOException in case of an IO error
     */
    void persist() throws IOException;

    /**
     * Only persist() is documented as flushing pending updates to disk, so callers that need
     * durability call it before close.
     */
    @Override
    void close() throws IOException;

    /**
     * Return the number of mappings in the {@link DiskHashTable}. This is exact.
     * @see #estimatedSize()
     * @return the exact size
     */
    long size();

    /**
     * Return the estimated number of mappings in the {@link DiskHashTable}. This value may unreliable but should be faster
     * to calculate than {@link #size()}.
     * <p>This method need not be implemented. If it is not, it defaults
     * to the {@link #size()} method.</p>
     * @see #size()
     * @return the estimated size
     */
    default long estimatedSize() {
        // Without an override, the estimate is the exact size and costs just as much.
        // Implementations with an expensive size() should provide a cheaper estimate.
        return size();
    }

    /**
     * Return an iterator over the entries in the hash table
     * @return the iterator
     */
    @MustBeClosed
    CloseableIterator<EntryCursor> iterator();
}
