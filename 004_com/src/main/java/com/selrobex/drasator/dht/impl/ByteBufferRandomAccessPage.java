/*
 * Stores fixed-length key/value entries in an open-addressed table inside one page buffer, probing
 * linearly and continuing through the overflow chain. Every lookup, removal and insertion goes
 * through search. It starts a RandomAccessEntryIterator at the key's slot and walks until it finds
 * the key or an empty slot. An insertion then writes either at the slot where the walk stopped or
 * on the first chained page below the fill threshold. A slot counts as empty when all its key
 * bytes are zero.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Bool;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

class ByteBufferRandomAccessPage extends AbstractHashPage {

	public static class Factory implements HashPage.Factory {

		private final short keyLength;
		private final short valueLength;

		public Factory(short keyLength, short valueLength) {
			this.keyLength = keyLength;
			this.valueLength = valueLength;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
			return new ByteBufferDiskHashTable(builder);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public AbstractHashPage create(PagedDiskHashTable dht) throws IOException {
			return new ByteBufferRandomAccessPage((ByteBufferDiskHashTable) dht, keyLength, valueLength);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int pageSizeInMemory(int pageSize) {
			return 32;
		}

		@Override
		public int entryOverhead() {
			return 0;
		}

		@Override
		public String toString() {
			return ByteBufferRandomAccessPage.class.getSimpleName() + "Factory";
		}
	}

	/**
	 * Header bytes before the first slot: the entry count as a short (2 bytes), then the overflow
	 * page address as an int (4 bytes), as read and written below.
	 */
	protected static final int RESERVED_SIZE = 6;

	/**
	 * Once a page holds this share of its slots, insertion moves on to an overflow page or creates
	 * one; e.g. with 240 slots, the 192nd entry reaches 0.80.
	 */
	private static final float FILL_THRESHOLD = 0.80f;

	protected final short keyLength;

	protected final short valueLength;

	protected final int entryLength;

	protected final int tableSize;

	protected ByteBuffer data;

	ByteBufferRandomAccessPage(ByteBufferDiskHashTable dht, short keyLength, short valueLength) throws IOException {
		super(dht);

		this.keyLength = keyLength;
		this.valueLength = valueLength;

		entryLength = keyLength + valueLength;
		// Number of slots; e.g. a 4096-byte page with 8-byte keys and 8-byte values gives (4096 -
		// 6) / 17 = 240 slots.
		tableSize = (dht.pageSize - RESERVED_SIZE) / (keyLength + valueLength +1);

		data = dht.reset(this);
	}

	@Override
	public void reset(int address) throws IOException {
		super.reset(address);

		// The buffer is fetched again on every reset because it depends on the new address.
		data = ((ByteBufferDiskHashTable) dht).reset(this);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public ByteBufferRandomAccessPage overflow() {
		return (ByteBufferRandomAccessPage) overflow;
	}

	final int pageSize() {
		return dht.pageSize;
	}

	int freeSize() {
		return pageSize() - byteCount();
	}

	float fillRatio() {
		return (float) entryCount / tableSize;
	}


	@Override
	public short byteCount() {
		// entryCount times entryLength, narrowed to a short, with the header bytes not counted.
		return (short) (entryCount*entryLength);
	}

	@Override
	public RandomAccessEntryIterator iterator() {
		return new RandomAccessEntryIterator(this, 0, false);
	}

	RandomAccessEntryIterator iterator(int index) {
		return new RandomAccessEntryIterator(this, index, true);
	}

	/**
	 * E.g. a leading int of -7 with 240 slots gives floorMod 233, so negative ints still map to a
	 * valid slot.
	 */
	int indexInPage(byte[] key) {
		// The slot index is taken from the key's leading bytes read as an int, so keys need at
		// least four bytes.
		return Math.floorMod(Serializers.INT.deserialize(key), tableSize);
	}

	int indexInPage(ByteBuffer buffer, int position) {
		return buffer.getInt(position);
	}

	/**
	 * Returns the matching entry, or null when the key is absent; when put is set and nothing
	 * matches, the new entry is inserted before null is returned.
	 */
	EntryCursor search(byte[] key, boolean remove, HashPage.PutType put, EntryCursor newValue) {

		RandomAccessEntryIterator entries = iterator(indexInPage(key));

		EntryCursor entry = null;
		while(entries.hasNext()) {
			entry = entries.next();
			if (entry.keyEquals(key)) {
				if(remove) {
					// Create a new (untracked) entry and remove current
					entry = new ArrayEntry(key, entry.value());
					entries.remove();
				}
				else if(put == HashPage.PutType.REPLACE) {
					// The old value is copied first because the iterator's entry is a view that
					// replace overwrites.
					entry = new ArrayEntry(key, entry.value());
					entries.replace(newValue);
				}
				// A key that is already present must never be put with INSERT.
				assert put != HashPage.PutType.INSERT;
				return entry;
			}
		}

		if(put != null) {
			entries.insert(newValue);
		}

		return null;
	}

	@Override
	public EntryCursor get(byte[] key) {
		return search(key, false, null, null);
	}

	@Override
	public EntryCursor remove(byte[] key) {
		return search(key, true, null, null);
	}

	@Override
	public EntryCursor put(EntryCursor entry, HashPage.PutType putType) throws IOException {
		return search(entry.key(), false, putType, entry);
	}

	@Override
	public int read(HashPageIO reader) throws IOException {
		reader.read(address, data);
		data.position(0);

		// The header holds the count, then the overflow address; 0 means no overflow page, which
		// matches what write stores.
		entryCount = data.getShort();

		int overflowAddress = data.getInt();

		if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Read page: %d (%d elements) (ovfl: %d)",
		                                                       address, entryCount, overflowAddress));
		setModified(false);

		return overflowAddress;
	}

	@Override
	public void write(HashPageIO writer) throws IOException {
		data.position(0);
		data.putShort(entryCount);

		int overflowAddress = overflow == null ? 0 : overflow.address();
		data.putInt(overflowAddress);

		if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Write page: %d (ovfl: %d) (%d elements)",
                                                               address, (overflow == null ? 0 : overflow.address()), entryCount));
		writer.write(address, data);
		setModified(false);
	}

	@Override
	public void split(HashPage targetPage) throws IOException {
		if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s",
                                                               this.debugString(), targetPage.debugString()));
		// A fresh page at this address receives the entries that still hash here, and the rest go
		// to the target. The iterator starts at slot 0 and does not stop at empty slots, so it
		// covers this page and its whole overflow chain.
		ByteBufferRandomAccessPage sourceUpdater = (ByteBufferRandomAccessPage) dht.createPage(address(), null);
		ByteBufferRandomAccessPage targetUpdater = (ByteBufferRandomAccessPage) targetPage;

		RandomAccessEntryIterator entries = iterator();

		BufferRangeEntry e = null;
		while(entries.hasNext()) {
			e = (BufferRangeEntry) entries.next();

			if(dht.hash(e.bytes, e.keyOffset, e.keyLength) == address) {
				// Move entry to source page updater
				sourceUpdater.put(e, HashPage.PutType.INSERT);
			}
			else {
				// Move to target page
				targetUpdater.put(e, HashPage.PutType.INSERT);
			}
		}
	}

	@Override
	public String debugString() {
		return String.format("Page: %d %s Size: %d%s Free: %d Fill: %.2f ID: %d OverflowID: %d",
                address, (!isOverflow() ? "" : "(O)"), entryCount, overflow != null ? "+" : "", freeSize(), fillRatio(),
                this.hashCode(), overflow == null ? 0 : overflow.address());
	}

	/**
	 * Walks the overflow chain to the first page below FILL_THRESHOLD; when the last page is at or
	 * above it, a new overflow page is added and returned without its fill being checked. I/O
	 * failures come out wrapped in a RuntimeException.
	 */
	private ByteBufferRandomAccessPage findPageToInsert() {
		try {
			ByteBufferRandomAccessPage currPage = this;
			while(currPage.fillRatio() >= FILL_THRESHOLD) {
				if(currPage.overflow == null) {
					currPage = (ByteBufferRandomAccessPage) dht.addOverflowPage(currPage);
					break;
				}
				currPage = (ByteBufferRandomAccessPage) currPage.overflow;
			}
			return currPage;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks slots from startIndex, wrapping from the last slot to slot 0 and moving to the
	 * overflow page on returning to startIndex. A single BufferRangeEntry is reused and its
	 * offsets moved, so callers must copy any entry they keep.
	 */
	class RandomAccessEntryIterator implements Iterator<EntryCursor> {

		private int currentIndex;
		private int startIndex;
		private boolean stopAtEmpty;
		private boolean canDelete;
		private boolean advance;
		private ByteBufferRandomAccessPage currPage;

		protected BufferRangeEntry entry;

		/**
		 * UNKNOWN means fetchNext still has to look; next resets it, so hasNext must be called
		 * before each next.
		 */
		protected Bool hasNext = Bool.UNKNOWN;

		RandomAccessEntryIterator(ByteBufferRandomAccessPage page, int startIndex, boolean stopAtEmpty) {
			this.startIndex = startIndex;
			this.stopAtEmpty = stopAtEmpty;
			this.entry = new BufferRangeEntry(page.data);
			entry.keyLength = keyLength;
			entry.valueLength = valueLength;

			reset(page);
		}

		private void fetchNext() {
			if(hasNext.isKnown()) {
				return;
			}

			canDelete = false;

			hasNext = Bool.FALSE;
			while(hasNext == Bool.FALSE) {
				// A slot is reported unless next has already returned it; with stopAtEmpty, an
				// empty slot ends the walk and leaves entry pointing at it, which insert relies
				// on.
				if(!advance && !isEmpty(entry)) {
					hasNext = Bool.TRUE;
				}
				else if(!advance && stopAtEmpty) {
					break;
				}
				else {
					advance = false;
					currentIndex = (currentIndex +1) % tableSize;
					if(currentIndex == startIndex) {
						if(currPage.overflow == null) {
							break;
						}

						reset(currPage.overflow());
					}
					else {
						// At slot 0 the offsets restart just after the header; otherwise they
						// slide forward by one entry.
						if(currentIndex == 0) {
							entry.keyOffset = RESERVED_SIZE;
							entry.valueOffset = entry.keyOffset + keyLength;
						}
						else {
							entry.keyOffset = entry.valueOffset + valueLength;
							entry.valueOffset = entry.keyOffset + keyLength;
						}
					}
				}
			}
		}

		private boolean isEmpty(BufferRangeEntry entry) {
			return HashUtil.rangeEquals(entry.bytes, entry.keyOffset, entry.keyLength, (byte) 0);
		}

		private void reset(int startIndex) {
			this.startIndex = startIndex;
			reset(currPage);
		}

		private void reset(ByteBufferRandomAccessPage page) {
			entry.bytes = page.data;

			currPage = page;

			// A negative start index is treated as slot 0.
			currentIndex = startIndex < 0 ? 0 : startIndex;

			canDelete = false;

			int offset = RESERVED_SIZE + (keyLength+valueLength)*currentIndex;
			entry.keyOffset = offset;
			entry.valueOffset = offset + entry.keyLength;
		}

		@Override public boolean hasNext() {
			fetchNext();
			return hasNext.isTrue();
		}

		@Override public EntryCursor next() {
			if(hasNext.isFalse()) {
				throw new NoSuchElementException();
			}
			canDelete = true;
			advance = true;
			hasNext = Bool.UNKNOWN;
			return entry;
		}

		/**
		 * Only the key bytes are zeroed, which marks the slot empty; the count drops on currPage,
		 * the page that actually holds the slot.
		 */
		@Override public void remove() {
			if(!canDelete) {
				throw new NoSuchElementException();
			}

			try {
				byte zero = (byte) 0;
				ByteBuffer buffer = entry.bytes;
				buffer.position(entry.keyOffset);
				for(int i = 0; i < keyLength; i++) {
					buffer.put(zero);
				}
				currPage.entryCount--;
				currPage.setModified(true);
			}
			finally {
				canDelete = false;
			}
		}

		/**
		 * Key and value are written back to back from keyOffset, relying on valueOffset being
		 * keyOffset plus keyLength; the entry count does not change.
		 */
		public void replace(EntryCursor newValue) {
			ByteBuffer buffer = entry.bytes;
			buffer.position(entry.keyOffset);
			buffer.put(newValue.key());
			buffer.put(newValue.value());
			currPage.setModified(true);
		}

		/**
		 * Requires the walk to have stopped at an empty slot. When the target page differs, the
		 * walk restarts there at the same startIndex and runs to that page's first empty slot.
		 */
		public void insert(EntryCursor newValue) {
			assert stopAtEmpty;
			ByteBufferRandomAccessPage insertPage = findPageToInsert();
			if(insertPage != currPage) {
				reset(insertPage);
				hasNext = Bool.UNKNOWN;
				while(hasNext()) {
					next();
				}
			}

			ByteBuffer buffer = entry.bytes;
			buffer.position(entry.keyOffset);
			buffer.put(newValue.key());
			buffer.put(newValue.value());
			currPage.entryCount++;
			currPage.setModified(true);
		}
	}

}
