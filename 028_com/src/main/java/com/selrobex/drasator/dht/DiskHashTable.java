package com.selrobex.drasator.dht;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cache.SupportsCache;
import com.google.errorprone.annotations.MustBeClosed;

import java.io.Closeable;
import java.io.IOException;

/**
 * A disk based hash table
 *
 */
public interface DiskHashTable extends SupportsCache, Closeable {

	/**
	 * Returns true if this table contains the given key, false otherwise
	 *
	 * @param theKey
	 * @return
	 * @throws IOException
	 */
	boolean contains(byte[] theKey) throws IOException;

	/**
	 * Return the value stored in the table for the given key or null if there is
	 * no value for the specified key
	 *
	 * @param theKey
	 * @return
	 * @throws IOException
	 */
	byte[] get(byte[] theKey) throws IOException;

	/**
	 * Associate the value with the given key in the table. If there was a
	 * previous value associated with the key then it is overwritten by the new
	 * value
	 *
	 * @param theKey
	 * @param theValue
	 * @throws IOException
	 */
	void put(byte[] theKey, byte[] theValue) throws IOException;

	/**
	 * Associate the given value if and only if theKey is not already
	 * associated with a value.
	 *
	 * @param theKey
	 * @param theValue
	 * @throws IOException
	 * @return the old value (if any value was already present)
	 */
	byte[] putIfAbsent(byte[] theKey, byte[] theValue) throws IOException;

	/**
	 * Remove the value associated with the specified key
	 *
	 * @param theKey
	 * @return
	 * @throws IOException
	 */
	byte[] remove(byte[] theKey) throws IOException;

	/**
	 * Lock the hash table entry corresponding to the given key and return an
	 * {@link EntryUpdater} on which to call
	 * {@link EntryUpdater#put(byte[])}, etc.
	 *
	 * @param theKey
	 * @return
	 * @throws IOException
	 */
	EntryUpdater lockForUpdate(byte[] theKey) throws IOException;

	/**
	 * Ensure that all data has been persisted to durable storage
	 *
	 * @throws IOException
	 */
	void persist() throws IOException;

	/**
	 * Close the hash table
	 *
	 * @throws IOException
	 */
	@Override
	void close() throws IOException;

	/**
	 * Return the number of entries in the hash table
	 *
	 * @return
	 */
	long size();

	/** {@inheritDoc} */
	default long estimatedSize() {
		// The estimate reported through SupportsCache is the exact entry count from size().
		return size();
	}

	/**
	 * Return an iterator over the key/value pairs contained in the hash table.
	 * Concurrent updates to the hash table may have undefined results.
	 *
	 * @return
	 */
	@MustBeClosed
	CloseableIterator<EntryCursor> iterator();
}
