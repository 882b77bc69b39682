package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;

/**
 * Defines a bucket of the paged disk hash table: keyed get, put and remove, iteration that
 * continues through the overflow chain, splitting entries into another page, and transfer to and
 * from storage through HashPageIO. Factory creates pages for a table and reports their sizing.
 */
interface HashPage extends Iterable<EntryCursor>, Disposable {

	public interface Factory {
		public HashPage create(PagedDiskHashTable dht) throws IOException;
		public int pageSizeInMemory(int pageSize);
		/**
		 * The implementations shown return the header bytes each entry costs beyond its key and
		 * value: 1 for the fixed-key page and 4 for GenericPage.
		 */
		public int entryOverhead();

	}

	int address();
	void reset(int address) throws IOException;
	void dispose();

	HashPage overflow();
	void setOverflow(HashPage overflow);
	boolean hasOverflow();
	boolean isOverflow();
	boolean isModified();
	boolean isCached();
	void setCached(boolean cached);

	short entryCount();
	short entryOverflowCount();

	int byteOverflowCount();
	short byteCount();

	void split(HashPage otherPage) throws IOException;

	/**
	 * @return the EntryCursor that matches <code>key</code>, or null
	 */
	EntryCursor get(byte[] key);
	EntryCursor remove(byte[] key);

	enum PutType { IF_ABSENT, REPLACE, INSERT };

	EntryCursor put(EntryCursor source, PutType type) throws IOException;

	/**
	 * GenericPage returns the overflow page address decoded from the page, or 0 when there is
	 * none.
	 */
	int read(HashPageIO reader) throws IOException;
	void write(HashPageIO writer) throws IOException;

	String debugString();
	void logEntries();

	int capacity();
}
