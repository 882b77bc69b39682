/*
 * Declares the operations a paged disk hash table needs from one page, including address and
 * overflow links, cache and modified flags, entry access, splitting and file I/O. Factory creates
 * the table and its pages and reports their sizing, and PutType selects how put treats an existing
 * key.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>Interface for an individual page in the <code>PagedDiskHashTable</code></p>
 */
interface HashPage extends Iterable<EntryCursor> {

	int address();
	void reset(int address) throws IOException;

	void dispose();

	HashPage  overflow();
	void      setOverflow(HashPage page);

	boolean   hasOverflow();
	boolean   isOverflow();
	boolean   isModified();

	boolean   isCached();
	void      setCached(boolean inCache);

	short     entryCount();
	short     entryOverflowCount();

	int       byteOverflowCount();
	short     byteCount();

	/**
	 * Moves entries that no longer hash to this page into newPage.
	 */
	void split(HashPage newPage) throws IOException;

	EntryCursor get(byte[] key);
	EntryCursor remove(byte[] key);

	EntryCursor put(EntryCursor e, PutType mode) throws IOException;

	/**
	 * GenericPage returns the overflow page address it finds in the header, or 0 for none.
	 */
	int    read(RandomAccessFile file, long filePosition) throws IOException;
	void   write(RandomAccessFile file, long filePosition) throws IOException;

	public String debugString();
	public void logEntries();


	public interface Factory {

		PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException;

		HashPage create(PagedDiskHashTable dht) throws IOException;

		int pageSizeInMemory(int pageSize);

		int entryOverhead();

	}

	enum PutType {
		IF_ABSENT,
		REPLACE,
		INSERT
	}
}
