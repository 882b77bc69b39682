/*
 * Stores one bucket of a disk hash table in a byte array that is an exact image of the page on
 * disk. The array starts with an 8-byte header holding the entry count, the end of the used bytes
 * (offset) and the overflow page address; packed entries follow from byte 8. Each entry is a
 * length byte, then the key, then the value. New entries are appended at offset and removals shift
 * the tail left. split and splitOverflows divide a bucket and its overflow chain between this page
 * and a new page by key hash. read and write move the whole array to and from a shared
 * RandomAccessFile.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Implement a compact DiskHashPage using a byte array to store its contents
 */
class ArrayCompactPage extends CompactPage {

	/**
	 * Factory that the table uses to build its tables and pages. It reports the in-memory cost of
	 * a page as the page size plus a fixed 40 bytes, and a per-entry overhead of one byte.
	 */
	public static final HashPage.Factory FACTORY = new HashPage.Factory() {
		@Override
		public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
			return new PagedDiskHashTable(builder);
		}

		@Override
		public AbstractHashPage create(PagedDiskHashTable dht) {
			return new ArrayCompactPage(dht);
		}

		@Override
		public int pageSizeInMemory(int pageSize) {
			return pageSize + 40;
		}

		@Override
		public int entryOverhead() {
			return 1; // 1 byte holding the compressed key and value lengths
		}

		@Override
		public String toString() {
			return ArrayCompactPage.class.getSimpleName() + "Factory";
		}
	};

	/**
	 * Sized to dht.pageSize. Bytes 0-1 hold the entry count, 2-3 the used-end offset and 4-7 the
	 * overflow address, and these are refreshed only by read and write. Between those calls the
	 * inherited entryCount and offset fields are the live values.
	 */
	protected final byte[] page;

	ArrayCompactPage(final PagedDiskHashTable dht) {
		super(dht);
		page = new byte[dht.pageSize];
	}

	@Override
	public ArrayCompactPage overflow() {
		return (ArrayCompactPage) overflow;
	}

	@Override
	public void putDefinitelyFits(final EntryCursor entry) {
		// The single length byte comes first so that readers can find the key and value lengths
		// before the bytes themselves.
		page[offset] = entryLength(entry);
		offset += 1;

		// An Entry already points into a backing array, so its key and value are copied from their
		// offsets without building separate key and value arrays.
		if (entry instanceof Entry) {
			final Entry e = (Entry) entry;
			System.arraycopy(e.data, e.keyOffset, page, offset, e.keyLength);
			offset += e.keyLength;

			System.arraycopy(e.data, e.valueOffset, page, offset, e.valueLength);
			offset += e.valueLength;
		}
		else {
			System.arraycopy(entry.key(), 0, page, offset, entry.keyLength());
			offset += entry.keyLength();

			System.arraycopy(entry.value(), 0, page, offset, entry.valueLength());
			offset += entry.valueLength();
		}

		entryCount++;
		setModified(true);
	}

	@Override
	public void split(final HashPage otherPage) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitting bucket: %d (%d elements) to bucket: %d", address, entryCount(), otherPage.address()));
		}

		final ArrayCompactPage newPage = (ArrayCompactPage) otherPage;

		// our new entry count after the migration
		short newCount = 0;
		// where in our page will the next entry which
		// should be migration to the new page be put
		int newOffset = 8;

		// offset in the page of our current entry
		int iterationOffset = 8;

		final Entry e = new Entry(page);
		int n = 0;
		// Example: A (5 bytes at 8-12) moves out and B (6 bytes at 13) stays. After A,
		// iterationOffset is 13 and newOffset is 8. B is then shifted to 8, and both offsets
		// become 14.
		while (n < entryCount) {

			// read our next entry
			final byte entryLength = page[iterationOffset]; // read the compressed entry length
			e.keyOffset = iterationOffset + 1;
			e.keyLength = keyLength(entryLength);
			e.valueOffset = e.keyOffset + e.keyLength;
			e.valueLength = valueLength(entryLength);

			// Only keys hashing to this page's own address stay here. Every other key is sent to
			// the new page.
			if (dht.hash(page, e.keyOffset, e.keyLength) == address) {
				//// we are putting it back into our array

				// remove space for the left hand of the entry
				if (iterationOffset > newOffset) { // otherwise there is nothing to remove
					// Slides everything from the current entry to the array end down onto the gap
					// left by moved entries, so the surviving entry now starts at newOffset.
					System.arraycopy(page, iterationOffset, page, newOffset, page.length - iterationOffset);
				}
				// e's offsets still point at the entry's old place, but entrySize only needs its
				// lengths, so the next entry begins right after the shifted one.
				iterationOffset = newOffset + entrySize(e);

				newOffset = iterationOffset; // update our current offset
				newCount++;
			}
			else {
				//  we putting in our new array
				newPage.putDefinitelyFits(e);
				// A moved entry leaves its bytes in place. The next entry is read just past it,
				// and the gap is closed later when a kept entry slides down.
				iterationOffset = e.valueOffset + e.valueLength;
			}

			n++;
		}

		entryCount = newCount;
		// Bytes after the new offset are leftovers and are ignored, because entryCount and offset
		// bound every later read.
		offset = (short) newOffset;

		if (overflow != null) {
			splitOverflows(newPage);
		}

		setModified(true);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Splitted bucket %d (%d elements) to bucket %d (%d elements)", address, entryCount(), otherPage.address(),
			                           otherPage.entryCount()));
			logEntries();
			otherPage.logEntries();

		}
	}

	/**
	 * Re-inserts each entry of the overflow chain into either this page's chain or newPage's chain
	 * by hash. Each visited overflow page is then given back to the table.
	 */
	void splitOverflows(ArrayCompactPage newPage) throws IOException {
		final int newAddress = newPage.address;
		ArrayCompactPage currPage = overflow();
		ArrayCompactPage oldPage = this;
		// The chain is detached first, so putMaybeFits on this page builds a fresh overflow chain
		// rather than appending to the one being read.
		overflow = null;

		while (currPage != null) {
			int iterationOffset = 8;

			final Entry e = new Entry(currPage.page);

			for (int n = 0; n < currPage.entryCount; n++) {
				// read our next entry
				final byte entryLength = currPage.page[iterationOffset]; // read the compressed entry length
				e.keyOffset = iterationOffset + 1;
				e.keyLength = keyLength(entryLength);
				e.valueOffset = e.keyOffset + e.keyLength;
				e.valueLength = valueLength(entryLength);

				final int hash = dht.hash(e.data, e.keyOffset, e.keyLength);

				if (hash == address) {
					// putMaybeFits returns the page that took the entry, possibly a new overflow
					// page. Keeping that return value means later entries go to the end of the
					// chain.
					oldPage = (ArrayCompactPage) oldPage.putMaybeFits(e);
				}
				else {
					assert (hash == newAddress) : (hash + " != {" + address + ", " + newAddress + '}');

					newPage = (ArrayCompactPage) newPage.putMaybeFits(e);
				}

				iterationOffset = e.valueOffset + e.valueLength;
			}

			// The next link is read before freeOverflowPage, since freeing may reuse the page
			// object.
			final ArrayCompactPage nextPage = currPage.overflow();
			dht.freeOverflowPage(currPage);
			currPage = nextPage;
		}
	}

	@Override
	protected void remove(final int entryOffset) throws IOException {
		final byte compressedLength = page[entryOffset];
		final int entryLength = keyLength(compressedLength) + valueLength(compressedLength) + 1;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, entryOffset, entryLength, entryCount));
		}
		final int nextOffset = entryOffset + entryLength;
		final int bytesToCopy = offset - nextOffset;

		System.arraycopy(page, nextOffset, page, entryOffset, bytesToCopy);

		entryCount--;
		offset -= entryLength;
		setModified(true);
	}

	@Override
	public Iterator<EntryCursor> iterator() {
		return new RangeEntryIterator<ArrayCompactPage, ArrayRangeEntry>(this, new ArrayRangeEntry(page)) {
			@Override
			protected void setEntryData(final ArrayCompactPage page) {
				entry.data = page.page;
			}

			@Override
			protected byte getEntryLength(final ArrayCompactPage page, final int offset) {
				return page.page[offset];
			}
		};
	}

	@Override
	public int read(RandomAccessFile file, final long filePos) throws IOException {
		final int overflowAddress;
		// The file object may be shared by many pages, so seek and read run under its lock to keep
		// another thread from moving the file pointer between them.
		synchronized (file) {
			file.seek(filePos);

			final int readBytes = file.read(page);

			// A read of -1 at end of file is allowed; the header fields are then parsed from
			// whatever the array held before.
			assert (readBytes == -1 || readBytes == page.length) : String.format("Error reading page %d: expected %d read %d", address, page.length,
			                                                                     readBytes);

			entryCount = Serializers.SHORT.deserialize(page, 0);
			offset = Serializers.SHORT.deserialize(page, 2);

			assert (offset >= 8) : String.format("Error reading page: %d offset %d < %d", address, offset, 8);

			overflowAddress = Serializers.INT.deserialize(page, 4);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Read bucket: %d from %d (%d elements) (ovfl: %d)", address, filePos, entryCount, overflowAddress));
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.debug("Page data: " + Arrays.toString(page));
			}
			setModified(false);
		}
		return overflowAddress;
	}

	@Override
	public void write(RandomAccessFile file, final long filePos) throws IOException {
		// The header is refreshed from the live fields before the array is written, so the disk
		// image always matches entryCount, offset and the current overflow link.
		setModified(false);

		Serializers.SHORT.serialize(entryCount, page, 0);
		Serializers.SHORT.serialize(offset, page, 2);
		// Zero is written when the page has no overflow page.
		final int overflowAddress = overflow == null ? 0 : overflow.address();
		Serializers.INT.serialize(overflowAddress, page, 4);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Write bucket: %d (ovfl: %d) to %d (%d elements)", address, overflow == null ? 0 : overflow.address(), filePos, entryCount));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Page data: " + Arrays.toString(page));
		}
		synchronized (file) {
			file.seek(filePos);
			file.write(page);
		}
	}

	@Override
	String debugString(EntryCursor entry) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(Serializers.VAR_LONG.deserialize(entry.key()));
		sb.append("->");
		sb.append(Serializers.VAR_LONG.deserialize(entry.value()));
		sb.append(']');
		return sb.toString();
	}
}
