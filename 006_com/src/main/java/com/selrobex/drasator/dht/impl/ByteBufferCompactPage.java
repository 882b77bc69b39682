/*
 * Keeps one bucket of the disk hash table in a ByteBuffer supplied by ByteBufferDiskHashTable,
 * which is either a slice of a memory-mapped file or a page-sized direct buffer. Its page layout
 * and algorithms match the byte-array page: an 8-byte header, length-prefixed key/value entries
 * appended at offset, and splits that keep entries hashing to this page's address. Buffer handling
 * is left to the table through init, reset, read, write and dispose. reset must be called whenever
 * the page is given a new address, so that in mapped mode it sees the right region of the file.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;

class ByteBufferCompactPage extends CompactPage {

	/**
	 * Page factory tied to ByteBufferDiskHashTable. The memory estimate is a flat 80 bytes
	 * whatever the page size, because the page bytes live in a direct or mapped buffer.
	 */
	public static final HashPage.Factory FACTORY = new HashPage.Factory() {
		@Override
		public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
			return new ByteBufferDiskHashTable(builder);
		}

		@Override
		public ByteBufferCompactPage create(PagedDiskHashTable dht) throws IOException {
			return new ByteBufferCompactPage((ByteBufferDiskHashTable) dht);
		}

		@Override
		public int pageSizeInMemory(int pageSize) {
			return 80;
		}

		@Override
		public int entryOverhead() {
			return 1; // 1 byte holding the compressed key and value lengths
		}

		@Override
		public String toString() {
			return ByteBufferCompactPage.class.getSimpleName() + "Factory";
		}
	};

	/**
	 * Replaced by reset, so no other code should hold on to an old reference across an address
	 * change.
	 */
	protected ByteBuffer data;

	ByteBufferCompactPage(final ByteBufferDiskHashTable dht) throws IOException {
		super(dht);
		this.data = dht.init(this);
	}

	@Override
	public void reset(final int address) throws IOException {
		super.reset(address);
		// In mapped mode this returns the buffer region for the new address. Otherwise it clears
		// and reuses the existing direct buffer.
		data = ((ByteBufferDiskHashTable)dht).reset(this);
	}

	@Override
	public void dispose() {
		((ByteBufferDiskHashTable)dht).dispose(data);
	}

	@Override
	public ByteBufferCompactPage overflow() {
		return (ByteBufferCompactPage) overflow;
	}

    @Override
	public void putDefinitelyFits(EntryCursor e) {
		data.position(offset);

		data.put(entryLength(e));
		data.put(e.key());
		data.put(e.value());
		offset = (short)data.position();

		entryCount++;
		setModified(true);
	}

    @Override
	public void split(final HashPage otherPage) throws IOException  {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s", debugString(), otherPage.debugString()));
		}

		final ByteBufferCompactPage newPage = (ByteBufferCompactPage) otherPage;

		// our new entry count after the migration
        short newCount = 0;

		// where in our page will the next entry which
		// should be migration to the new page be put
		int newOffset = 8;

		// offset in the page of our current entry
		int iterationOffset = 8;

		final BufferRangeEntry e = new BufferRangeEntry(data);
		int n = 0;
		while (n < entryCount) {

			// read our next entry
			final byte entryLength = data.get(iterationOffset); // read the compressed entry length
			e.keyOffset = iterationOffset + 1;
            e.keyLength = keyLength(entryLength);
			e.valueOffset = e.keyOffset + e.keyLength;
            e.valueLength = valueLength(entryLength);

			// Hashing reads the key straight from the buffer at the entry's offsets, without
			// copying it out.
			if (dht.hash(data, e.keyOffset, e.keyLength) == address) {
				//// we are putting it back into our array

				// remove space for the left hand of the entry
				if (iterationOffset > newOffset) { // otherwise there is nothing to remove
					HashUtil.removeRange(data, newOffset, iterationOffset - newOffset);
				}
				// Only the lengths are needed here, so e's stale offsets do no harm. A moved entry
				// instead leaves a gap that the next kept entry closes.
				iterationOffset = newOffset + entrySize(e);

				newOffset = iterationOffset; // update our current offset
				// hereafter iterationOffset and newOffset are equal

				newCount++;
			} else {
				//  we putting in our new array
				newPage.putDefinitelyFits(e);
				iterationOffset = e.valueOffset + e.valueLength;
			}

			n++;
		}
		entryCount = newCount;
		offset = (short)newOffset;

		if (overflow != null) {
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
	 * Empties the overflow chain into this page and newPage through putMaybeFits. It keeps
	 * whichever page each call returns, so that entries keep going to the tail of each chain.
	 */
	public void splitOverflows(ByteBufferCompactPage newPage) throws IOException {
		final int newAddress = newPage.address;
		ByteBufferCompactPage currPage = overflow();
		ByteBufferCompactPage oldPage = this;
		// Detached before re-inserting, so the entries added to this page build a new chain
		// instead of landing in pages still being read.
		overflow = null;

		while (currPage != null) {
			int iterationOffset = 8;
			final BufferRangeEntry e = new BufferRangeEntry(currPage.data);
			for (int n = 0; n < currPage.entryCount; n++) {
				final byte entryLength = currPage.data.get(iterationOffset); // read the compressed entry length
				e.keyOffset = iterationOffset + 1;
				e.keyLength = keyLength(entryLength);
				e.valueOffset = e.keyOffset + e.keyLength;
				e.valueLength = valueLength(entryLength);
				final int hash = dht.hash(e.bytes, e.keyOffset, e.keyLength);
				if (hash == address) {
					oldPage = (ByteBufferCompactPage) oldPage.putMaybeFits(e);
				}
				else {
					assert (hash == newAddress) : ("hash(" + debugString(e) + ") = " + hash + " != {" + address + ", " + newAddress + '}');
					newPage = (ByteBufferCompactPage)newPage.putMaybeFits(e);
				}
				iterationOffset = e.valueOffset + e.valueLength;
			}
			final ByteBufferCompactPage nextPage = currPage.overflow();
			// The next link was saved first because the current page is handed back to the table
			// here.
			dht.freeOverflowPage(currPage);
			currPage = nextPage;
		}
	}

    @Override
	protected void remove(final int entryOffset) throws IOException {
		final byte compressedLength = data.get(entryOffset);
		final int entryLength = keyLength(compressedLength) + valueLength(compressedLength) + 1;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, entryOffset, entryLength, entryCount));
		}
		HashUtil.removeRange(data, entryOffset, entryLength);
		entryCount--;
		offset -= entryLength;
		setModified(true);
	}

    @Override
	public Iterator<EntryCursor> iterator() {
		// One BufferRangeEntry is reused. setEntryData points it at the buffer of each page the
		// iterator reaches.
		return new RangeEntryIterator<ByteBufferCompactPage, BufferRangeEntry>(this, new BufferRangeEntry(data)) {
			@Override
			protected void setEntryData(final ByteBufferCompactPage page) {
				entry.bytes = page.data;
			}

			@Override
			protected byte getEntryLength(final ByteBufferCompactPage page, final int offset) {
				return page.data.get(offset);
			}
		};
	}

    @Override
	public int read(RandomAccessFile file, final long filePosition) throws IOException {
		((ByteBufferDiskHashTable)dht).read(file, filePosition, data);
		data.position(0);
		entryCount = data.getShort();
		offset = data.getShort();
		assert (offset >= 8) : String.format("Error reading page: %d offset %d < %d", address, offset, 8);

		final int overflowAddress = data.getInt();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Read page: %d from %d (%d elements) (ovfl: %d)", address, filePosition, entryCount, overflowAddress));
		}
		setModified(false);
		return overflowAddress;
	}

    @Override
	public void write(RandomAccessFile file, final long filePosition) throws IOException {
		setModified(false);

		data.position(0);
		data.putShort(entryCount);
		data.putShort(offset);
		final int overflowAddress = overflow == null ? 0 : overflow.address();
		data.putInt(overflowAddress);
		// Leaving the position at offset makes the table's flip set the limit to offset. Only the
		// header and used entry bytes are then written, not the whole page.
		data.position(offset);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Write page: %d (ovfl: %d) to %d (%d elements)",
			                           address,
			                           overflow == null ? 0 : overflow.address(),
			                           filePosition,
			                           entryCount));
		}

		((ByteBufferDiskHashTable)dht).write(file, filePosition, data);
	}
}
