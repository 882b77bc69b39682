/*
 * Stores a hash page in a byte array of the table's page size. A short entry count sits at byte 0,
 * and after it comes a directory of 4-byte slots, one per entry, each holding a key offset and a
 * value offset. Entry bytes grow downward from the end of the array, with the key written above
 * its value. Lengths are never stored: a key runs from its offset up to the previous entry's value
 * offset, or up to the page end for entry 0. The slot after the last entry holds the overflow page
 * address on disk. offset and freeSpace track the lowest used data byte and the remaining room,
 * and split, remove, read and write all keep them consistent with the directory.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

class GenericPage extends SequentialHashPage {

	public static final HashPage.Factory FACTORY = new HashPage.Factory() {
		public AbstractHashPage create(PagedDiskHashTable dht) {
			return new GenericPage(dht);
		}

		public int pageSizeInMemory(int pageSize) { return pageSize+40; }

		public int entryOverhead() { return ENTRY_OVERHEAD_SIZE; }

		@Override
		public String toString() { return GenericPage.class.getSimpleName()+"Factory"; }
	};

	/**
	 * Each entry costs one directory slot: two shorts holding its key and value offsets.
	 */
	private static final int ENTRY_OVERHEAD_SIZE = 4;
	private static final int RESERVED_SIZE = 6; // entry count and pointer to overflow page
	private static final Serializers.ShortSerializer SERIALIZER = Serializers.SHORT;

	protected final byte[] data;

	/**
	 * Equals offset minus the directory and the reserved bytes; see calculateFreeSpace.
	 */
	private short freeSpace;
	/**
	 * Lowest byte used by entry data; equals the value offset of the last entry, or the array
	 * length when the page is empty.
	 */
	private short offset;

	GenericPage(PagedDiskHashTable dht) {
		super(dht);
		this.data = new byte[dht.pageSize];
	}

	@Override
	public void reset(int address) throws IOException {
		super.reset(address);
		// With no entries, the data area starts at the end of the array, so the page counts as
		// empty.
		this.offset = (short) data.length;
		this.freeSpace = calculateFreeSpace();
	}

	@Override
	public GenericPage overflow() { return (GenericPage) overflow; }

	@Override
	public short byteCount() { return (short) (data.length-freeSpace); }

	/**
	 * Example: a 64-byte page with 2 entries and offset 40 has 40 - 8 - 6 = 26 bytes free.
	 */
	private short calculateFreeSpace() { return (short) (offset - (entryCount*ENTRY_OVERHEAD_SIZE) - RESERVED_SIZE); }

	private short getShort(int pos) {
		return SERIALIZER.deserialize(data, pos);
	}

	private void setShort(int pos, short value) {
		SERIALIZER.serialize(value, data, pos);
	}

	@Override
	protected void putDefinitelyFits(EntryCursor entry) {
		// Slot n starts at 4n + 2, after the 2-byte count, e.g. the fourth entry (entryCount 3)
		// uses bytes 14 to 17.
		int keyOffsetLocation = (entryCount << 2) + 2;
		// For an Entry, the bytes are copied straight from its backing range, so key() and value()
		// don't have to build arrays.
		if (entry instanceof Entry) {
			Entry e = (Entry) entry;
			// Write the new entry into the page
			offset -= e.keyLength;
			System.arraycopy(e.data, e.keyOffset, data, offset, e.keyLength);
			setShort(keyOffsetLocation, offset);

			offset -= e.valueLength;
			System.arraycopy(e.data, e.valueOffset, data, offset, e.valueLength);
			setShort(keyOffsetLocation+2, offset);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Put Page: %d Size: %d Pointers: %d/%d Offset: %d[%d]/%d[%d] %s", address, entryCount,
					                                   keyOffsetLocation, keyOffsetLocation+2, (offset+e.valueLength), e.keyLength, offset, e.valueLength, e));
			}
		} else {
			// Write the new entry into the page
			offset -= entry.keyLength();
			System.arraycopy(entry.key(), 0, data, offset, entry.keyLength());
			setShort(keyOffsetLocation, offset);

			offset -= entry.valueLength();
			System.arraycopy(entry.value(), 0, data, offset, entry.valueLength());
			setShort(keyOffsetLocation+2, offset);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Put Page: %d Size: %d Pointers: %d/%d Offset: %d[%d]/%d[%d] %s", address, entryCount,
					                                  keyOffsetLocation, keyOffsetLocation+2, (offset+entry.valueLength()), entry.keyLength(), offset, entry.valueLength(), entry));
			}
		}

		// The count rises only after both offsets are written, so slot entryCount stays the slot
		// of the new entry until this point.
		entryCount++;

		// Update free space counters
		freeSpace -= entrySize(entry);
		setModified(true);
	}

	@Override
	public void split(HashPage otherPage) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitting page: %d (%d elements) to page: %d", address, entryCount(), otherPage.address()));
		}
		final GenericPage newPage = (GenericPage) otherPage;

		int copyTo = (short) data.length;

		// Short-hand var for offset to the end of the next entry
		int nextOffset = (short) data.length;

		short index = 0;
		Entry e = new Entry(data);
		for (int n = 0; n<entryCount; n++) {
			e.keyOffset = keyOffset(n);
			e.valueOffset = valueOffset(n);
			// Lengths come from neighbouring offsets: the key ends where the previous entry's
			// value began, or at the page end for the first entry.
			e.keyLength = (nextOffset - e.keyOffset);
			e.valueLength = (e.keyOffset - e.valueOffset);

			// Does this key belong on the current page after rehashing?
			if (dht.hash(data, e.keyOffset, e.keyLength) == address) {
				// Copy the entry data only if it's necessary
				int diff = (short) (copyTo - nextOffset);
				if (diff > 0) {
					copyTo = e.valueOffset+diff;
					System.arraycopy(data, e.valueOffset, data, copyTo, nextOffset-e.valueOffset);

					setKeyOffset(index, (short) (copyTo+e.valueLength));
					setValueOffset(index, (short) (copyTo));
				} else {
					// While nothing before has moved out, index equals n, so this entry's bytes
					// and directory slot are already in place.
					copyTo = e.valueOffset;
				}
				index++;
			} else {
				// Copy the entry to the new page
				newPage.putDefinitelyFits(e);
			}

			nextOffset = e.valueOffset;
		}

		// With an overflow chain, splitWithOverflows stores this page's compacted state and then
		// redistributes the chained entries; without one, the state is written here.
		if (overflow != null) {
			splitWithOverflows(newPage, copyTo, index);
		} else {
			this.entryCount = index;
			this.freeSpace = (short) (copyTo - (entryCount*ENTRY_OVERHEAD_SIZE) - RESERVED_SIZE);
			this.offset = (short) copyTo;
		}

		setModified(true);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Splitted page %d (%d elements) to page %d (%d elements)", address, entryCount(), otherPage.address(), otherPage.entryCount()));
			logEntries();
			otherPage.logEntries();
		}
	}

	@Override
	public String debugString() {
		return
			String.format("Page: %d Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d", address, entryCount, overflow != null ? "+" : "",
			                         freeSpace, offset, hashCode(), overflow == null ? -1 : overflow.hashCode());
	}

	void splitWithOverflows(GenericPage newPage, int copyTo, short index) throws IOException {
		// Takes copyTo and index from split's compaction of this page. For each page in the chain,
		// it stores the current compacted state on that page, unlinks and steps to the next
		// overflow page, then re-inserts every entry of that page into this chain or into newPage
		// with putMaybeFits. putMaybeFits may return another page, so the returned page is used
		// for the next insert.
		int newAddress = newPage.address;
		GenericPage page = this;
		GenericPage oldPage = this;
		GenericPage lastPage = null;
		while (page.overflow != null) {
			if (page.overflow != null) {
				// Needs to rehash
				page.entryCount = index;
				page.freeSpace =  (short) (copyTo - (entryCount*ENTRY_OVERHEAD_SIZE) - RESERVED_SIZE);
				page.offset = (short) copyTo;

				// page.overflow could be pointing to the page we want to free, which could be
				// returned by the following state transition. Make sure we copy it before
				// overwriting reference.
				GenericPage ovPage = (GenericPage) page.overflow;
				page.overflow = null;
				page = ovPage;

				copyTo = page.data.length;
				// Overflow pages keep none of their entries in place, so the next iteration stores
				// them with a count of zero before they are freed.
				index = 0;

				// Get rid of the overflow
				if (lastPage != null) {
					// A visited overflow page is freed one step later, after it has been emptied
					// and unlinked.
					dht.freeOverflowPage(lastPage);
				}

				if (page.isOverflow()) {
					lastPage = page;
				}
			}

			int nextOffset = (short) data.length;
			Entry e = new Entry(page.data);
			for (int n = 0; n<page.entryCount; n++) {
				e.keyOffset = page.keyOffset(n);
				e.valueOffset = page.valueOffset(n);
				e.keyLength = (nextOffset - e.keyOffset);
				e.valueLength = (e.keyOffset - e.valueOffset);

				int hash = dht.hash(e.data, e.keyOffset, e.keyLength);
				if (hash == address) {
					// The entry belongs to the current page
					oldPage = (GenericPage) oldPage.putMaybeFits(e);
				} else {
					// Any entry that does not rehash to this page must belong to the page being
					// split off.
					assert hash == newAddress : hash + " != {" + address + ", " + newAddress + "}";
					// The entry belongs to the other hash page
					newPage = (GenericPage) newPage.putMaybeFits(e);
				}

				nextOffset = e.valueOffset;
			}
		}

		// The last overflow page visited is never freed inside the loop, so it is freed here.
		if (lastPage != null) {
			dht.freeOverflowPage(lastPage);
		}
	}

	int entrySize(EntryCursor e) { return e.entryLength()+ENTRY_OVERHEAD_SIZE; }
	@Override
	protected boolean entryFits(EntryCursor e) {
		// The comparison is strict, so an entry is rejected if it would use up the free space
		// exactly.
		return entrySize(e) < freeSpace;
	}

	/**
	 * Slot for entry n begins at 4n + 2: the key offset is at +2 and the value offset at +4.
	 */
	short keyOffset(int index) { return getShort((index<<2)+2); }
	void setKeyOffset(int index, short offset) { setShort((index<<2)+2, offset); }

	short valueOffset(int index) { return getShort((index<<2)+4); }
	void setValueOffset(int index, short offset) { setShort((index<<2)+4, offset); }

	protected void remove(int index) throws IOException {
		// An entry's data runs from its value offset up to the previous entry's value offset, or
		// up to the page end for entry 0.
		int nextOffset = (index == 0) ? data.length : valueOffset(index-1);
		int valueOffset = valueOffset(index);

		int entryLength = nextOffset-valueOffset;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Remove Page: %d Index: %d Size: %d Offset: %d[%d]", address, index, entryCount, valueOffset, entryLength));
		}

		// Rearrange the data segment if the removed element was not the last one
		if (index < entryCount-1) {
			// Copy over data
			System.arraycopy(data, offset, data, offset+entryLength, valueOffset-offset);

			// Since some data has moved forward, we need to update the offset pointers
			for (int i = index; i<entryCount-1; i++) {
				// Each later slot moves down one position and its offsets rise by the removed
				// length, to match the shifted bytes.
				setValueOffset(i, (short) (valueOffset(i+1)+entryLength));
				setKeyOffset(i, (short) (keyOffset(i+1)+entryLength));
			}
		}
		entryCount--;
		offset += entryLength;
		freeSpace += (entryLength+ENTRY_OVERHEAD_SIZE);

		setModified(true);
	}

	public Iterator<EntryCursor> iterator() {
		return new Iterator<EntryCursor>() {
			GenericPage page;
			// Define the index to the current entry
			int index;
			int count;

			// Offset to directory position of key offset
			int keyOffsetLocation;

			/**
			 * End offset of the next entry's data; starts at the total length of the page.
			 */
			int nextOffset;

			boolean canDelete;

			// Each next call returns this same object with new offsets, so callers must copy
			// anything they keep.
			Entry entry = new Entry(null);

			{
				setPage(GenericPage.this);
			}

			private void setPage(GenericPage newPage) {
				this.entry.data = newPage.data;
				this.page = newPage;
				this.index = 0;
				this.count = page.entryCount;
				this.keyOffsetLocation = 2; // Skip page entryCount
				// Entry 0 of each page ends at the end of the data array.
				this.nextOffset = GenericPage.this.data.length;
				this.canDelete = false;
			}

			public boolean hasNext() { return index < count || page.overflow != null; }

			public Entry next() {
				if (index == count) {
					if (page.overflow == null) {
						throw new NoSuchElementException();
					} else {
						setPage(page.overflow());
					}
				}
				// Stops reading past the array if the count exceeds the number of directory slots
				// that fit.
				if (keyOffsetLocation + 2 >= page.data.length) {
					throw new ArrayIndexOutOfBoundsException();
				}
				entry.keyOffset = page.getShort(keyOffsetLocation);
				entry.keyLength = (nextOffset - entry.keyOffset);
				entry.valueOffset = page.getShort(keyOffsetLocation+2);
				entry.valueLength = (entry.keyOffset - entry.valueOffset);
				nextOffset = entry.valueOffset;
				keyOffsetLocation += 4;
				index++;
				canDelete = true;

				return entry;
			}

			public void remove() {
				if (!canDelete) throw new NoSuchElementException();
				try {
					// After the removal, the following entry has shifted into slot index - 1, so
					// the position steps back one slot to return it next. Its data now ends where
					// the removed key ended, i.e. at keyOffset + keyLength.
					page.remove(index-1);
					index--;
					count--;
					keyOffsetLocation -= 4;
					nextOffset = entry.keyOffset + entry.keyLength;
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					canDelete = false;
				}
			}
		};
	}

	public int read(HashPageIO reader) throws IOException {
		ByteBuffer buffer = ByteBuffers.wrap(data, ByteOrder.BIG_ENDIAN);
		reader.read(address, buffer);
		// When the reader leaves the position at 0, the array is zeroed, so the page decodes as
		// empty with no overflow.
		if (buffer.position() == 0) {
			Arrays.fill(data, (byte) 0);
		}
		int readBytes = buffer.limit();
		if (readBytes != -1 && readBytes != data.length) {
			throw new IOException("Error reading page "+address+" expected "+data.length+" read "+readBytes);
		}
		int overflowAddress = 0;
		this.entryCount = getShort(0);
		// The lowest used data byte is the last entry's value offset, or the array length when the
		// page is empty.
		this.offset = entryCount > 0 ? valueOffset(entryCount-1) : (short) data.length;
		this.freeSpace = calculateFreeSpace();

		// The slot after the last entry holds the overflow address, with its high 16 bits in the
		// key offset and its low 16 bits in the value offset. The masks stop sign extension:
		// 0x0001 and 0x8000 decode to 98304. A zero high half means no overflow, which is why
		// write asserts that the high half is non-zero.
		if (keyOffset(entryCount) != 0) {
			overflowAddress = ((keyOffset(entryCount)&0xFFFF) << 16) | (valueOffset(entryCount)&0xFFFF);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Read page: %d (%d elements) (ovfl: %d)", address, entryCount, overflowAddress));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Page data: "+Arrays.toString(data));
		}
		// The in-memory page now matches what was read, so it starts unmodified.
		setModified(false);
		return overflowAddress;
	}

	@Override
	public void write(HashPageIO writer) throws IOException {
		setModified(false);
		assert entryCount == 0 || offset == valueOffset(entryCount-1) : entryCount + " " + offset + " " + valueOffset(entryCount-1) + " " + keyOffset(entryCount-1);
		assert entryCount == 0 || freeSpace == calculateFreeSpace();
		// The count and the overflow slot are only written to the array here, just before the
		// whole array goes out.
		setShort(0, entryCount);
		/*
			The directory slot after the last entry holds the overflow page address:
			its key offset stores the high 16 bits and its value offset the low 16 bits.
		*/
		if (overflow == null) {
			setKeyOffset(entryCount, (short)0);
			setValueOffset(entryCount, (short)0);
		} else {
			assert (short) (overflow.address() >>> 16) != 0;

			setKeyOffset(entryCount, (short) (overflow.address() >>> 16));
			setValueOffset(entryCount, (short) (overflow.address()));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Write page: %d (ovfl: %d) (%d elements)", address, overflow == null ? 0 : overflow.address(), entryCount));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Page data: "+Arrays.toString(data));
		}
		writer.write(address, ByteBuffers.wrap(data, ByteOrder.BIG_ENDIAN));
	}

}
