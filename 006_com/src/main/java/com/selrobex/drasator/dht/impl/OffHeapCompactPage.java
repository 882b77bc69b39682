/*
 * Stores one bucket page's entries in an off-heap buffer the size of the table's page. The buffer
 * holds an 8-byte header (short entry count, short end offset, int overflow page address) followed
 * by packed entries. Each entry is one length byte, then the key bytes, then the value bytes.
 * Entries are appended at offset and removed by closing their gap. When the table splits a bucket,
 * entries are shared out between this page and a sibling, and every page in the overflow chain is
 * drained and freed. read and write move the buffer through the owning OffHeapDiskHashTable.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
* The Class OffHeapCompactPage.
*/
class OffHeapCompactPage extends CompactPage {
	/** The Constant FACTORY. */
	public static final HashPage.Factory FACTORY = new HashPage.Factory () {

		@Override
		public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
			return new OffHeapDiskHashTable(builder);
		}

		@Override
		public OffHeapCompactPage create(PagedDiskHashTable dht) throws IOException {
			return new OffHeapCompactPage((OffHeapDiskHashTable)dht);
		}

		@Override
		public int pageSizeInMemory(int pageSize) {
			// Ignores pageSize and returns a fixed in-memory size.
			return 80;
		}

		@Override
		public int entryOverhead() {
			// Each entry costs one byte beyond its key and value: the length byte written by
			// putDefinitelyFits.
			return 1;
		}

		@Override
		public String toString() {
			return OffHeapCompactPage.class.getSimpleName() + "Factory";
		}
	};

	/** The data. */
	protected OffHeapLongByteBuffer data;

	/**
	 * Instantiates a new off heap compact page.
	 *
	 * @param dht
	 *            the dht
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	OffHeapCompactPage(OffHeapDiskHashTable dht) throws IOException {
		super(dht);
		// The buffer spans a full page, so the header and all entries share it; dispose releases
		// it.
		data = LongByteBuffers.offHeap(dht.pageSize);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.selrobex.drasator.dht.impl.AbstractHashPage#dispose()
	 */
	@Override
	public void dispose() {
		data.dispose();
	}

	/**
	 * Overflow.
	 *
	 * @return the off heap compact page
	 */
	@Override
	public OffHeapCompactPage overflow() {
		// Assumes every page in the overflow chain is an OffHeapCompactPage; any other type throws
		// ClassCastException.
		return (OffHeapCompactPage)overflow;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.selrobex.drasator.dht.impl.CompactPage#putDefinitelyFits(com.
	 * selrobex.drasator.dht.EntryCursor)
	 */
	@Override
	public void putDefinitelyFits(EntryCursor e) {
		// Appends at the current end of the entries without a room check, so the caller must
		// already know the entry fits; offset then advances past it and is kept as a short.
		data.writerIndex(offset);
		data.writeByte(entryLength(e));
		data.writeBytes(e.key());
		data.writeBytes(e.value());
		offset = (short)data.writerIndex();
		entryCount++;
		setModified(true);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.selrobex.drasator.dht.impl.AbstractHashPage#split(com.selrobex
	 * .drasator.dht.impl.HashPage)
	 */
	@Override
	public void split(final HashPage otherPage) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s", debugString(), otherPage.debugString()));
		}

		final OffHeapCompactPage newPage = (OffHeapCompactPage)otherPage;
		short newCount = 0;
		// Both cursors start after the 8-byte header: newOffset marks the end of the kept entries,
		// iterationOffset the entry being read.
		int newOffset = 8;

		int iterationOffset = 8;
		final OffHeapRangeEntry e = new OffHeapRangeEntry(data);
		for (int n = 0; n < entryCount; n++) {
			final byte entryLength = data.getByte(iterationOffset);
			e.keyOffset = iterationOffset + 1;
			e.keyLength = keyLength(entryLength);
			e.valueOffset = e.keyOffset + e.keyLength;
			e.valueLength = valueLength(entryLength);
			// An entry stays when its key still hashes to this page's address; otherwise it is
			// copied to otherPage.
			if (dht.hash(data, e.keyOffset, e.keyLength) == address) {
				// keep this entry -> shift up (if necessary)
				if (iterationOffset > newOffset) {
					// Moved entries leave a gap before this one, and removing that range slides
					// the current entry down to newOffset. Example: kept A at 8 (size 10), moved B
					// at 18 (size 6), kept C at 24, so the 6 bytes from 18 are removed and C
					// starts at 18.
					HashUtil.removeRange(data, newOffset, iterationOffset - newOffset);
				}
				iterationOffset = newOffset + entrySize(e);
				newOffset = iterationOffset;
				newCount++;
			} else {
				// remove this entry and copy to newPage
				newPage.putDefinitelyFits(e);
				// The moved entry's bytes stay for now; a later shift or the final offset reset
				// drops them.
				iterationOffset = e.valueOffset + e.valueLength;
			}
		}

		entryCount = newCount;
		offset = (short)newOffset;

		if (overflow != null) {
			// Overflow entries are handled after the main page, so they land behind the entries
			// already placed.
			splitOverflows(newPage);
		}

		setModified(true);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitted page%n\tSource:%s%n\tTarget:%s", debugString(), otherPage.debugString()));
			logEntries();
			otherPage.logEntries();
		}
	}

	/**
	 * Split overflows.
	 *
	 * @param newPage
	 *            the new page
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void splitOverflows(OffHeapCompactPage newPage) throws IOException {
		final int newAddress = newPage.address;
		OffHeapCompactPage currPage = overflow();
		OffHeapCompactPage oldPage = this;
		OffHeapCompactPage nextPage;
		// The chain is detached first. Entries are re-added through putMaybeFits, and its result
		// becomes the page that the next entry for that address goes to.
		overflow = null;
		while (currPage != null) {
			int iterationOffset = 8;
			final OffHeapRangeEntry e = new OffHeapRangeEntry(currPage.data);
			for (int n = 0; n < currPage.entryCount; n++) {
				final byte entryLength = currPage.data.getByte(iterationOffset);
				e.keyOffset = iterationOffset + 1;
				e.keyLength = keyLength(entryLength);
				e.valueOffset = e.keyOffset + e.keyLength;
				e.valueLength = valueLength(entryLength);
				final int hash = dht.hash(e.buffer, e.keyOffset, e.keyLength);
				if (hash == address) {
					oldPage = (OffHeapCompactPage)oldPage.putMaybeFits(e);
				} else {
					// Any key not hashing to this address must hash to newPage's address, so a
					// split separates entries into exactly these two addresses.
					assert hash == newAddress : "hash(" + debugString(e) + ") = " + hash + " != {" + address + ", " + newAddress + "}";
					newPage = (OffHeapCompactPage)newPage.putMaybeFits(e);
				}
				iterationOffset = e.valueOffset + e.valueLength;
			}
			// The next link is read before the page is handed back by freeOverflowPage.
			nextPage = currPage.overflow();
			dht.freeOverflowPage(currPage);
			currPage = nextPage;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.selrobex.drasator.dht.impl.CompactPage#remove(int)
	 */
	@Override
	protected void remove(final int entryOffset) throws IOException {
		final byte compressedLength = data.getByte(entryOffset);
		// Total bytes taken: the key and value lengths decoded from the length byte, plus that
		// byte itself.
		final int entryLength = keyLength(compressedLength) + valueLength(compressedLength) + 1;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, entryOffset, entryLength, entryCount));
		}
		HashUtil.removeRange(data, entryOffset, entryLength);
		entryCount--;
		// Later entries slide down by entryLength, so the end offset shrinks by the same amount.
		offset -= entryLength;
		setModified(true);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.selrobex.drasator.dht.impl.CompactPage#iterator()
	 */
	@Override
	public Iterator<EntryCursor> iterator() {
		return new RangeEntryIterator<OffHeapCompactPage, OffHeapRangeEntry>(this, new OffHeapRangeEntry(data)) {

			@Override
			protected void setEntryData(final OffHeapCompactPage page) {
				// The iterator reuses one entry object; this points it at the buffer of whichever
				// page it is given.
				entry.buffer = page.data;
			}

			@Override
			protected byte getEntryLength(final OffHeapCompactPage page, final int offset) {
				return page.data.getByte(offset);
			}
		};
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.selrobex.drasator.dht.impl.AbstractHashPage#read(java.io.RandomAccessFile
	 * , long)
	 */
	@Override
	public int read(final RandomAccessFile file, final long filePosition) throws IOException {
		((OffHeapDiskHashTable)dht).read(file, filePosition, data);
		// The writer index is set to the full page so that the header reads below stay within
		// readable bytes.
		data.readerIndex(0);
		data.writerIndex(pageSize());
		entryCount = data.readShort();
		offset = data.readShort();
		// An offset below 8 would place entries inside the header.
		assert offset >= 8 : String.format("Error reading page: %d offset %d < %d", address, offset, 8);
		// The overflow address is returned, not resolved; the caller turns it into a page.
		final int overflowAddress = data.readInt();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Read page: %d from %d (%d elements) (ovfl: %d)", address, filePosition, entryCount, overflowAddress));
		}
		// The buffer now matches the disk, so the page starts unmodified.
		setModified(false);
		return overflowAddress;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.selrobex.drasator.dht.impl.AbstractHashPage#write(java.io.RandomAccessFile
	 * , long)
	 */
	@Override
	public void write(final RandomAccessFile file, final long filePosition) throws IOException {
		setModified(false);
		data.clear();
		data.writeShort(entryCount);
		data.writeShort(offset);
		// 0 is written when there is no overflow page.
		final int overflowAddress = overflow == null ? 0 : overflow.address();
		data.writeInt(overflowAddress);
		// Limits the table's write to the header and the entries; bytes past offset are not
		// written.
		data.writerIndex(offset);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Write page: %d (ovfl: %d) to %d (%d elements)", address, (overflow == null ? 0 : overflow.address()), filePosition, entryCount));
		}
		((OffHeapDiskHashTable)dht).write(file, filePosition, data);
	}

}
