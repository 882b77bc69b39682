/*
 * Provides the shared base for compact pages, where entries are packed one after another from byte
 * 8 onward and each entry starts with a one-byte length header. offset marks the first free byte:
 * reset sets it back to the reserved size, and byteCount and freeSize are derived from it. By
 * default the header packs the key length into the high nibble and the value length into the low
 * nibble, so both must be below 16. Subclasses can replace that encoding, and they supply remove
 * and the raw header reads used by RangeEntryIterator. RangeEntryIterator walks this page and then
 * its overflow chain.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class CompactPage extends SequentialHashPage {

	/**
	 * Bytes per entry beyond its key and value, i.e. the length header.
	 */
	protected static final int ENTRY_OVERHEAD_SIZE = 1;
	/**
	 * Bytes at the start of each page that are never used for entries.
	 */
	protected static final int RESERVED_SIZE = 8;

	protected short offset;

	CompactPage(PagedDiskHashTable dht) {
		super(dht);
	}

	@Override
	public void reset(int address) throws IOException {
		super.reset(address);
		this.offset = RESERVED_SIZE;
	}

	@Override
	public CompactPage overflow() { return (CompactPage) overflow; }

	final int pageSize() { return dht.pageSize; }
	int freeSize() { return pageSize()-offset; }
	int entrySize(EntryCursor e) { return e.entryLength()+ENTRY_OVERHEAD_SIZE; }

	@Override
	public boolean entryFits(EntryCursor e) {
		// The comparison is strict, so an entry is accepted only if at least one byte stays free:
		// with a page size of 64 and an offset of 50, an entry with a 4-byte key and an 8-byte
		// value needs 13 bytes, and 63 < 64 passes.
		return offset + entrySize(e) < pageSize();
	}

	@Override
	public short byteCount() { return offset; }

	/**
	 * Example: key length 3 and value length 5 give 0x35; keyLength masks with 0xF0 and shifts to
	 * get 3 back, and valueLength masks with 0xF to get 5. The mask also removes the sign bits
	 * when a key length of 8 or more makes the byte negative.
	 */
	byte entryLength(EntryCursor e) { return (byte) ((e.keyLength() << 4) | e.valueLength()); }
	int keyLength(byte entryLength) { return (entryLength & 0xF0) >> 4; }
	int valueLength(byte entryLength) { return (entryLength & 0xF); }
	boolean entryValid(EntryCursor entry) {
		return entry.keyLength() < 16 && entry.valueLength() < 16;
	}

	abstract void remove(int entryOffset) throws IOException;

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

	public String debugString() {
		return
			String.format("Page: %d %s Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d", address, !isOverflow() ? "" : "(O)", entryCount, overflow != null ? "+" : "",
			                         freeSize(), offset,
			                         hashCode(), overflow == null ? 0 : overflow.address());
	}
	
	/**
	 * Reuses the single entry object it was given and rewrites its offsets on each next call, so
	 * callers must copy data they need to keep. nextOffset always points at the header byte of the
	 * next entry.
	 */
	abstract class RangeEntryIterator<P extends CompactPage, E extends RangeEntry> implements Iterator<EntryCursor> {
		private P currPage;
		private int index;
		private int nextOffset;
		private boolean canDelete;

		protected E entry;

		RangeEntryIterator(P page, E entry) {
			this.entry = entry;
			setPage(page);
		}

		protected abstract void setEntryData(P page);
		protected abstract byte getEntryLength(P page, int offset);

		private void setPage(P page) {
			setEntryData(page);
			this.currPage = page;
			this.index = 0;
			this.nextOffset = RESERVED_SIZE;
			this.canDelete = false;
		}

		/**
		 * Also reports more entries while an overflow page is linked, even if this page is
		 * exhausted.
		 */
		public boolean hasNext() { return index < currPage.entryCount || currPage.overflow != null; }
		public EntryCursor next() {
			if (index == currPage.entryCount) {
				if (currPage.overflow == null) {
					throw new NoSuchElementException();
				} else {
					// Moving to the overflow page resets the index and restarts reading at the
					// reserved offset of that page.
					setPage((P) currPage.overflow());
				}
			}
			// The post-increment reads the header and leaves nextOffset on the first key byte,
			// which is why the key offset can be taken directly from it.
			byte entryLength = getEntryLength(currPage, nextOffset++);
			entry.keyOffset = nextOffset;
			entry.keyLength = keyLength(entryLength);
			entry.valueOffset = nextOffset+entry.keyLength;
			entry.valueLength = valueLength(entryLength);
			nextOffset = entry.valueOffset+entry.valueLength;
			index++;
			canDelete = true;
			return entry;
		}

		public void remove() {
			if (!canDelete) {
				throw new NoSuchElementException();
			} else {
				try {
					// Subtracting the key and value lengths plus one header byte from nextOffset
					// gives the header position of the entry that next just returned.
					currPage.remove(nextOffset-entry.entryLength()-1);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					canDelete = false;
				}
			}
		}
	}
}
