/*
 * Stores a hash-table page's entries in one byte array and reads and writes that array to a file
 * as a whole page. A header at the start holds the entry count and a pair of 2-byte offsets per
 * entry, and the entries themselves grow downward from the end of the array. putDefinitelyFits
 * appends, remove compacts, and split and splitWithOverflows share entries between this page, a
 * sibling page and any overflow chain. The iterator walks the same layout across the whole chain,
 * reusing one Entry view of the bytes. A page must be reset or read before use, since those calls
 * set offset and freeSpace from the array.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

class GenericPage extends SequentialHashPage {

	/**
	 * Builds a plain PagedDiskHashTable and creates GenericPage instances for it, reporting the
	 * per-entry overhead the table should account for.
	 */
	public static final Factory FACTORY = new Factory() {

		@Override
		public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
			return new PagedDiskHashTable(builder);
		}

		@Override
		public AbstractHashPage create(PagedDiskHashTable dht) {
			return new GenericPage(dht);
		}

		@Override
		public int pageSizeInMemory(int pageSize) {
			return pageSize + 40; //FIXME: Ideally shouldn't be hardwired
		}

		@Override
		public int entryOverhead() {
			return ENTRY_OVERHEAD_SIZE;
		}

		@Override
		public String toString() {
			return GenericPage.class.getSimpleName() + "Factory";
		}
	};

	/**
	 * Two 2-byte offset slots per entry, one for the key and one for the value.
	 */
	private static final int ENTRY_OVERHEAD_SIZE = 4;

	/** The data array for this page
	 * 0: entry count (2 bytes)
	 * 2 + 4 * i: key offset of entry i
	 * 4 + 4 * i: value offset of entry i
	 * after the last entry pointers: overflow page address (4 bytes)
	 * entries are written from the end of the array backwards, each value directly below its key
	 */
	protected final byte data[];

	/**
	 * Bytes still free between the end of the header (count, offset slots and overflow address)
	 * and the lowest written entry byte.
	 */
	private short freeSpace;

	/** Current offset of data, where we can write */
	private short offset;

	/** Reserved bytes: 2 for the entry count and 4 for the overflow address */
	private static final int RESERVED_SIZE = 6;

	/** Converter to deal with shorts */
	private static final Serializers.ShortSerializer SERIALIZER = Serializers.SHORT;


	GenericPage(final PagedDiskHashTable dht) {
		super(dht);
		data = new byte[dht.pageSize];
	}

	@Override
	public void reset(int address) throws IOException {
		super.reset(address);
		// An emptied page writes from the very end of the array, so offset starts at data.length.
		offset = (short)data.length;
		freeSpace = calculateFreeSpace();
	}

	@Override
	public GenericPage overflow() {
		return (GenericPage) overflow;
	}


	@Override
	public short byteCount() {
		// Counts everything not free, including the 6 reserved header bytes and the offset slots.
		return (short) (data.length - freeSpace);
	}

	private short calculateFreeSpace() {
		// For example, with a 4096-byte page and one entry whose value starts at 4076, this gives
		// 4076 - (1 * 4 + 6) = 4066.
		return (short) (offset - (entryCount * 4 + RESERVED_SIZE));
	}

	private short getShort(final int pos) {
		return SERIALIZER.deserialize(data, pos);
	}

	private void setShort(final int pos, final short value) {
		SERIALIZER.serialize(value, data, pos);
	}

	@Override
	protected void putDefinitelyFits(final EntryCursor entry) {
		// Slot pairs start after the 2-byte count, so entry 0 uses bytes 2 and 4, and entry 1 uses
		// bytes 6 and 8.
		final int keyOffsetLocation = (entryCount << 2) + 2;

		// An Entry already points into a backing array with offsets and lengths, so its bytes are
		// copied directly without calling key() and value().
		if (entry instanceof Entry) {
			Entry e = (Entry) entry;

			//Write key
			offset -= e.keyLength;
			System.arraycopy(e.data, e.keyOffset, data, offset, e.keyLength);
			setShort(keyOffsetLocation, offset);

			//Write value
			offset -= e.valueLength;
			System.arraycopy(e.data, e.valueOffset, data, offset, e.valueLength);
			setShort(keyOffsetLocation + 2, offset);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Put Page: %d Size: %d Pointers: %d/%d Offset: %d[%d]/%d[%d] %s", address, entryCount, keyOffsetLocation, (keyOffsetLocation + 2), offset + e.valueLength, e.keyLength, offset, e.valueLength, e));
			}
		}
		else {
			//Write key
			offset -= entry.keyLength();
			System.arraycopy(entry.key(), 0, data, offset, entry.keyLength());
			setShort(keyOffsetLocation, offset);

			//Write value
			offset -= entry.valueLength();
			System.arraycopy(entry.value(), 0, data, offset, entry.valueLength());
			setShort(keyOffsetLocation + 2, offset);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Put Page: %d Size: %d Pointers: %d/%d Offset: %d[%d]/%d[%d] %s", address, entryCount, keyOffsetLocation, (keyOffsetLocation + 2), offset + entry.valueLength(), entry.keyLength(), offset, entry.valueLength(), entry));
			}
		}
		entryCount++;
		// On an empty 4096-byte page, an 8-byte key and a 12-byte value land at 4088 and 4076, and
		// freeSpace drops from 4090 by 20 + 4 to 4066.
		freeSpace -= entrySize(entry);

		setModified(true);
	}

	@Override
	public void split(final HashPage otherPage) throws IOException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitting page: %d (%d elements) to page: %d", address, entryCount(), otherPage.address()));
		}

		GenericPage newPage = (GenericPage) otherPage;

		// copyTo marks the lowest byte of the entries kept so far. Kept entries are packed upward
		// against the end of the array, closing gaps left by entries moved out.
		int copyTo = (short) data.length;
		int nextOffset = (short) data.length;

		short index = 0;
		final Entry e = new Entry(data);
		for (int n = 0; n < entryCount; n++) {

			e.keyOffset   = keyOffset(n);
			e.valueOffset = valueOffset(n);

			// Key i ends where the value of entry i-1 starts, or at the array end for entry 0.
			// Each value ends where its own key starts.
			e.keyLength   = nextOffset - e.keyOffset;
			e.valueLength = e.keyOffset - e.valueOffset;

			// Entries whose key still hashes to this page's address stay here, and all others go
			// to the new page.
			if (dht.hash(data, e.keyOffset, e.keyLength) == address) {

				//If we've overlapped, move it into place
				final short diff = (short) (copyTo - nextOffset);
				// For example, if a kept A, a moved B and a kept C follow each other, then at C
				// the gap copyTo - nextOffset equals B's size, and C's value and key are shifted
				// up by that much and recorded in slot index 1.
				if (diff > 0) {
					copyTo = e.valueOffset + diff;
					System.arraycopy(data, e.valueOffset, data, copyTo, nextOffset - e.valueOffset);

					setKeyOffset(index, (short) (copyTo + e.valueLength));
					setValueOffset(index, (short) copyTo);
				}
				else {
					copyTo = e.valueOffset;
				}
				index++;

			}
			else {
				// The entry is copied out while its bytes are intact. A later kept entry may then
				// be moved over this space.
				newPage.putDefinitelyFits(e);
			}

			// The next entry's key ends where this value starts
			nextOffset = e.valueOffset;
		}

		// The overflow chain still holds entries that must be sorted between the two pages, so the
		// counts are finished there.
		if (overflow != null) {
			splitWithOverflows(newPage, copyTo, index);
		} else {

			//Set new entry count etc.
			entryCount = index;
			freeSpace = (short) (copyTo - (entryCount * 4 + RESERVED_SIZE));
			offset = (short) copyTo;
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
		return String.format("Page: %d Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d", address, entryCount, overflow != null ? "+" : "", freeSpace, offset, hashCode(), overflow == null ? -1 : overflow.hashCode());
	}

	/**
	 * Runs after split has compacted this page's own entries. It fixes this page's count and
	 * offset from copyTo and index, then detaches the chain and reinserts each overflow entry into
	 * this page or the new page with putMaybeFits. Each call returns the page to use for the next
	 * entry.
	 */
	void splitWithOverflows (GenericPage newPage, int copyTo, short index) throws IOException {

		final int newAddress = newPage.address;
		GenericPage page = this;
		GenericPage oldPage = this;
		GenericPage lastPage = null;

		while (page.overflow != null) {

			if (page.overflow != null) {
				//Get current overflow
				page.entryCount = index;
				page.freeSpace = (short) (copyTo - (entryCount * 4 + RESERVED_SIZE));
				page.offset = (short) copyTo;

				GenericPage ovPage = (GenericPage) page.overflow;
				page.overflow = null;

				//Setup vars for next overflow
				page = ovPage;
				copyTo = page.data.length;
				index = 0;

				// Freeing lags one page behind, so an overflow page is released only after all its
				// entries have been reinserted. The final one is freed after the loop.
				if (lastPage != null) {
					dht.freeOverflowPage(lastPage);
				}

				if (page.isOverflow()) {
					lastPage = page;
				}
			}

			int nextOffset = (short) data.length;
			final Entry e = new Entry(page.data);
			for (int n = 0; n < page.entryCount; n++) {

				e.keyOffset   = page.keyOffset(n);
				e.valueOffset = page.valueOffset(n);

				e.keyLength   = nextOffset - e.keyOffset;
				e.valueLength = e.keyOffset - e.valueOffset;

				final int hash = dht.hash(e.data, e.keyOffset, e.keyLength);
				// The hash is compared against this page's address, so kept entries go back into
				// the chain starting at this page.
				if (hash == address) {
					//put it back into this page
					oldPage = (GenericPage) oldPage.putMaybeFits(e);
				}
				else {
					// After a split, every entry must hash to one of the two pages.
					assert hash == newAddress : hash + " != {" + address + ", " + newAddress + "}";
					newPage = (GenericPage) newPage.putMaybeFits(e);
				}

				// The next entry's key ends where this value starts
				nextOffset = e.valueOffset;
			}
		}

		if (lastPage != null) {
			dht.freeOverflowPage(lastPage);
		}
	}

	int entrySize(final EntryCursor e) {
		return e.entryLength() + ENTRY_OVERHEAD_SIZE;
	}

	@Override
	protected boolean entryFits(final EntryCursor e) {
		// The comparison is strict, so an entry that would use up exactly the remaining free space
		// is rejected.
		return entrySize(e) < freeSpace;
	}

	short keyOffset(final int index) {
		return getShort((index << 2) + 2);
	}

	void setKeyOffset(final int index, final short offset) {
		setShort((index << 2) + 2, offset);
	}

	short valueOffset(final int index) {
		return getShort((index << 2) + 4);
	}

	void setValueOffset(final int index, final short offset) {
		setShort((index << 2) + 4, offset);
	}

	protected void remove(final int index) throws IOException {

		// The removed entry spans from its value start up to where the previous entry's value
		// starts, or up to the array end for index 0.
		final int nextOffset = index == 0 ? data.length : (int) valueOffset(index - 1);
		final int valueOffset = valueOffset(index);

		final int entryLength = nextOffset - valueOffset;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Remove Page: %d Index: %d Size: %d Offset: %d[%d]", address, index, entryCount, valueOffset, entryLength));
		}

		//Compact
		if (index < entryCount - 1) {
			// Everything below the removed entry shifts up by its length, and later slots move
			// down one place. For example, removing entry 0 (key 4088, value 4076) from a
			// 4096-byte page with entry 1 at 4070 and 4060 gives entryLength 20, and entry 1
			// becomes 4090 and 4080.
			System.arraycopy(data, offset, data, offset + entryLength, valueOffset - offset);

			for (int i = index; i < entryCount - 1; i++) {
				setValueOffset(i, (short)(valueOffset(i + 1) + entryLength));
				setKeyOffset(i, (short)(keyOffset(i + 1) + entryLength));
			}
		}

		//Adjust pointers
		entryCount--;
		offset += entryLength;
		freeSpace += entryLength + ENTRY_OVERHEAD_SIZE;

		setModified(true);
	}

	@Override
	public Iterator<EntryCursor> iterator() {
		return new Iterator<EntryCursor>() {

			// Walks this page and then each overflow page in turn, deriving lengths from
			// neighbouring offsets as split does.
			GenericPage page;

			int index;
			int count;
			int keyOffsetLocation;
			int nextOffset;
			boolean canDelete;

			// One Entry is reused and overwritten on every next(), so a caller must copy what it
			// needs before advancing.
			Entry entry = new Entry(null);

			{
				setPage(GenericPage.this);
			}

			private void setPage(final GenericPage b) {
				entry.data = b.data;

				page = b;

				index = 0;
				count = page.entryCount;
				keyOffsetLocation = 2;
				nextOffset = GenericPage.this.data.length;

				canDelete = false;
			}

			@Override
			public boolean hasNext() {
				// An exhausted page with an overflow still reports more elements, and next() then
				// switches to the overflow page.
				return (index < count || page.overflow != null);
			}

			@Override
			public Entry next() {
				if (index == count) {
					if (page.overflow != null) {
						setPage(page.overflow());
					}
					else {
						throw new NoSuchElementException();
					}
				}

				//Bounds check
				if (keyOffsetLocation + 2 >= page.data.length) {
					throw new ArrayIndexOutOfBoundsException();
				}
				// The slot pair for this index must lie inside the page array.
				entry.keyOffset = page.getShort(keyOffsetLocation);
				entry.keyLength = (nextOffset - entry.keyOffset);
				entry.valueOffset = page.getShort(keyOffsetLocation + 2);
				entry.valueLength = (entry.keyOffset - entry.valueOffset);

				nextOffset = entry.valueOffset;
				keyOffsetLocation += 4;
				index++;
				canDelete = true;

				return entry;
			}

			@Override
			public void remove() {
				if (!canDelete) {
					throw new NoSuchElementException();
				}
				try {
					page.remove(index - 1);
					index--;
					count--;
					keyOffsetLocation -= 4;
					// After compaction the following entry has moved up by the removed length, so
					// its key now ends where the removed key ended.
					nextOffset = entry.keyOffset + entry.keyLength;
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					canDelete = false;
				}
			}
		};
	}

	@Override
	public int read(final RandomAccessFile file, final long filePosition) throws IOException {
		// seek and read share the file pointer, so they run under the file's lock to keep other
		// users of the same file from moving it in between.
		synchronized (file) {
			file.seek(filePosition);

			final int readBytes = file.read(data);
			if (readBytes != -1 && readBytes != data.length) {
				throw new IOException("Error reading page " + address + " expected " + data.length + " read " + readBytes);
			}
			// A read at end of file yields a zero-filled page, which reads as zero entries with no
			// overflow.
			if (readBytes == -1) {
				Arrays.fill(data, (byte) 0);
			}

			//Read status and offset
			int overflowAddress = 0;

			entryCount = getShort(0);
			offset = entryCount > 0 ? valueOffset(entryCount - 1) : (short) data.length;
			freeSpace = calculateFreeSpace();

			//Read overflow address
			if (keyOffset(entryCount) != 0) {
				// The slot pair just after the last entry holds the overflow address, the key slot
				// as the upper 16 bits and the value slot as the lower 16. A zero upper half means
				// no overflow.
				overflowAddress = ((keyOffset(entryCount) & 0xffff) << 16) | (valueOffset(entryCount) & 0xffff);
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Read page: %d from %d (%d elements) (ovfl: %d)", address, filePosition, entryCount, overflowAddress));
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.debug("Page data: " + Arrays.toString(data));
			}

			// The array now matches the file, so the page counts as unmodified.
			setModified(false);

			return overflowAddress;
		}
	}

	/**
	 * Write the page to the file
	 */
	@Override
	public void write(final RandomAccessFile file, final long filePosition) throws IOException {

		setModified(false);

		// These assertions check that offset and freeSpace agree with what the slots would
		// recompute on read.
		assert entryCount == 0 || offset == valueOffset(entryCount - 1) : entryCount + " " + offset + " " + valueOffset(entryCount-1) + " " + keyOffset(entryCount - 1);
		assert entryCount == 0 || freeSpace == calculateFreeSpace();

		//Write count
		setShort(0, entryCount);

		//Write overflow address
		//16 bits 16 bits
		if (overflow == null) {
			//Offsets can never be zero, so writing overflow of 0 (for null) is valid
			setKeyOffset(entryCount, (short) 0);
			setValueOffset(entryCount, (short) 0);
		} else {
			// The upper half must be nonzero, because read treats zero in that slot as no
			// overflow.
			assert((short) (overflow.address() >>> 16) != 0);

			setKeyOffset(entryCount, (short) (overflow.address() >>> 16));
			setValueOffset(entryCount, (short) overflow.address());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Write page: %d (ovfl: %d) to %d (%d elements)", address, overflow == null ? 0 : overflow.address(), file.getFilePointer(), entryCount));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Page data: " + Arrays.toString(data));
		}

		//Write Data
		long filePos = dht.filePosition(this);
		// The seek target comes from dht.filePosition(this).
		file.seek(filePos);
		file.write(data);
	}
}
