package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Bool;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A page in the {@link PagedDiskHashTable} which uses the paged entry table format.   This hash page
 * has random access (compared to {@link AbstractSequentialAccessPage}).  It contains a fixed
 * number of entries for each page.  The entries don't contain any markers to tell whether they
 * are free or taken; the key itself is the marker.  An entry whose key bytes are all zero is empty,
 * so removing an entry zeroes its key.
 * <p>
 * Like {@link AbstractSequentialAccessPage}, this page also contains overflow pages.
 * </p>
 */
class ByteBufferRandomAccessPage extends AbstractHashPage {

    /**
     * Inserts skip any page whose fillRatio() is at or above this. With 314 slots, a page takes
     * inserts up to 251 entries (0.799), and at 252 (0.803) inserts move to an overflow page.
     */
    private static final float FILL_THRESHOLD = 0.8f;


    /**
     * Header at the start of every page, in the order read() and write() use it: a short entry
     * count, then an int overflow page address. Slot i starts at RESERVED_SIZE + i * entryLength.
     */
    protected static final int RESERVED_SIZE = 2 /* entryCount */ + 4 /* overflow page id */;

    /**
     * The data in the page
     */
    protected ByteBuffer data;

    protected final short keyLength;

    protected final short valueLength;

    protected final int entryLength;

    protected final int tableSize;

    /**
     * Factory to create pages of this type
     */
    public static class Factory implements HashPage.Factory {

        private final short keyLength;

        private final short valueLength;

        public Factory(final short theKeyLength, final short theValueLength) {
            keyLength = theKeyLength;
            valueLength = theValueLength;
        }

        @Override
        public PagedDiskHashTable createTable(final PagedDiskHashTableBuilder theBuilder) throws IOException {
            return new ByteBufferDiskHashTable(theBuilder);
        }

        @Override
        public AbstractHashPage create(final PagedDiskHashTable theDht) throws IOException {
            return new ByteBufferRandomAccessPage((ByteBufferDiskHashTable)theDht, keyLength, valueLength);
        }

        @Override
        public int pageSizeInMemory(final int thePageSize) {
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

    ByteBufferRandomAccessPage(final ByteBufferDiskHashTable theDht, final short theKeyLength, final short theValueLength) throws IOException {
        super(theDht);

        keyLength = theKeyLength;
        valueLength = theValueLength;
        entryLength = keyLength + valueLength;

        // Number of fixed slots per page. For example, with a 4096 byte page, an 8 byte key and a
        // 4 byte value: (4096 - 6) / 13 = 314 slots.
        tableSize = (theDht.pageSize - RESERVED_SIZE) / (theKeyLength + theValueLength + 1);

        data = theDht.reset(this);
    }

    @Override
    public void reset(final int theAddress) throws IOException {
        super.reset(theAddress);

        data = ((ByteBufferDiskHashTable)dht).reset(this);
    }

    @Override
    public ByteBufferRandomAccessPage overflow() {
        return (ByteBufferRandomAccessPage)overflow;
    }

    final int pageSize() {
        return dht.pageSize;
    }

    int freeSize() {
        // Only entry bytes are subtracted here, not the RESERVED_SIZE header.
        return pageSize() - byteCount();
    }

    float fillRatio() {
        return (float)entryCount / tableSize;
    }

    @Override
    public short byteCount() {
        // For example, 252 entries of 12 bytes each is 3024.
        return (short)(entryCount * entryLength);
    }

    @Override
    public RandomAccessEntryIterator iterator() {
        return new RandomAccessEntryIterator(this, 0, false);
    }

    RandomAccessEntryIterator iterator(final int theIndex) {
        return new RandomAccessEntryIterator(this, theIndex, true);
    }

    int indexInPage(final byte[] theHash) {
        // The first four bytes of the hash or key, read as an int, give the starting slot for
        // probing.
        final int anIndex = Serializers.INT.deserialize(theHash);
        return anIndex < tableSize ? anIndex : anIndex % tableSize;
    }

    int indexInPage(final ByteBuffer theData, final int theHashAddress) {
        return theData.getInt(theHashAddress);
    }

    EntryCursor search(final byte[] theKey, final boolean theRemove, final HashPage.PutType theType, final EntryCursor theValue) {
        // This is a probing iterator: in each page it stops at the first empty slot and goes on to
        // the next overflow page. On a miss it is left on the empty slot of the last page, so
        // insert() can use it.
        final RandomAccessEntryIterator iter = iterator(indexInPage(theKey));
        EntryCursor entry = null;

        while (iter.hasNext()) {
            entry = iter.next();

            if (entry.keyEquals(theKey)) {
                if (theRemove) {
                    // Built from theKey and the found value before iter.remove() zeroes the key
                    // bytes in the page.
                    entry = new ArrayEntry(theKey, entry.value());
                    iter.remove();
                }
                else if (theType == HashPage.PutType.REPLACE) {
                    entry = new ArrayEntry(theKey, entry.value());
                    iter.replace(theValue);
                }

                // A matching key must never be found for an INSERT put.
                assert theType != HashPage.PutType.INSERT;

                return entry;
            }
        }

        // the key was not found, insert it if this is a put
        if (theType != null) {
            // theType is null for get and remove, so a miss on those inserts nothing.
            iter.insert(theValue);
        }

        return null;
    }

    @Override
    public EntryCursor get(final byte[] theKey) {
        return search(theKey, false, null, null);
    }

    @Override
    public EntryCursor remove(final byte[] theKey) {
        return search(theKey, true, null, null);
    }

    @Override
    public EntryCursor put(final EntryCursor theEntry, final HashPage.PutType thePutType) throws IOException {
        return search(theEntry.key(), false, thePutType, theEntry);
    }

    @Override
    public int read(final RandomAccessFile theFile, final long theFilePosition) throws IOException {
        ((ByteBufferDiskHashTable)dht).read(theFile, theFilePosition, data);

        // The header is decoded in the same order write() lays it down.
        data.position(0);

        entryCount = data.getShort();
        final int aOverflowAddress = data.getInt();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read page: %d from %d (%d elements) (ovfl: %d)", address, theFilePosition, entryCount, aOverflowAddress));
        }

        setModified(false);

        // An address of 0 means there is no overflow page, as written by write().
        return aOverflowAddress;
    }

    @Override
    public void write(final RandomAccessFile theFile, final long theFilePosition) throws IOException {
        setModified(false);

        data.position(0);
        data.putShort(entryCount);
        // 0 marks the end of the overflow chain.
        final int aOverflowAddress = overflow == null ? 0 : overflow.address();
        data.putInt(aOverflowAddress);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write page: %d (ovfl: %d) to %d (%d elements)", address, overflow == null ? 0 : overflow.address(), theFilePosition, entryCount));
        }

        ((ByteBufferDiskHashTable)dht).write(theFile, theFilePosition, data);
    }

    @Override
    public void split(final HashPage theTarget) throws IOException {

        // entries are re-inserted either into a fresh page at this address or into the target,
        // depending on where their hash now points

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s", debugString(), theTarget.debugString()));
        }

        final ByteBufferRandomAccessPage aFakePage = (ByteBufferRandomAccessPage)dht.createPage(address(), null);
        final ByteBufferRandomAccessPage aTargetPage = (ByteBufferRandomAccessPage)theTarget;
        ByteBufferRandomAccessPage aNewPage;
        // This iterator starts at slot 0 and does not stop at empty slots. It visits every
        // occupied slot of this page and its overflow pages.
        final RandomAccessEntryIterator aSrcIter = iterator();
        BufferRangeEntry anEntry = null;
        while (aSrcIter.hasNext()) {
            anEntry = (BufferRangeEntry)aSrcIter.next();
            // Entries whose key still hashes to this page's address stay at this address. All
            // others move to the target.
            if (dht.hash(anEntry.bytes, anEntry.keyOffset, anEntry.keyLength) == address) {
                aNewPage = aFakePage;
            }
            else {
                aNewPage = aTargetPage;
            }

            aNewPage.put(anEntry, HashPage.PutType.INSERT);
        }
    }

    @Override
    public String debugString() {
        return String.format("Page: %d %s Size: %d%s Free: %d Fill: %.2f ID: %d OverflowID: %d",
            address,
            (isOverflow() ? "(O)" : ""),
            entryCount,
            overflow == null ? "" : "+",
            freeSize(),
            fillRatio(),
            hashCode(),
            overflow == null ? 0 : overflow.address());
    }

    /**
     * Starting with this page, walk the overflow pages until a page is found which isn't over the
     * fill ratio threshold
     */
    private ByteBufferRandomAccessPage findPageToInsert() {
        try {
            ByteBufferRandomAccessPage aPageToInsert = this;
            // A new overflow page is added only at the end of the chain. It is returned without
            // checking its own ratio.
            while (aPageToInsert.fillRatio() >= FILL_THRESHOLD) {
                if (aPageToInsert.overflow == null) {
                    aPageToInsert = (ByteBufferRandomAccessPage)dht.addOverflowPage(aPageToInsert);
                    return aPageToInsert;
                }
                aPageToInsert = (ByteBufferRandomAccessPage)aPageToInsert.overflow;
            }
            return aPageToInsert;
        }
        catch (IOException e) {
            // insert() declares no IOException, so a failure while adding an overflow page
            // surfaces unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * An iterator which walks the contents of each entry in this page (and overflow pages, if
     * needed), parsing the fixed slots of entries.  This iterator also supports
     * {@link #remove()} from the table, which zeroes the key of the current entry.  It also
     * supports insert, which puts a value into a page that is not over the fill threshold.
     */
    class RandomAccessEntryIterator implements Iterator<EntryCursor> {

        private int startIndex;

        private int currentIndex;

        /**
         * True when probing from a key's slot, where an empty slot ends the search. False for full
         * scans.
         */
        private boolean stopAtEmpty;

        /**
         * Set by next() and cleared by remove(), fetchNext() and reset(). This allows at most one
         * remove() per next().
         */
        private boolean canDelete;

        private ByteBufferRandomAccessPage currPage;

        protected BufferRangeEntry entry;

        /**
         * UNKNOWN means fetchNext() must examine the slots again. TRUE and FALSE are cached
         * results.
         */
        protected Bool hasNext = Bool.UNKNOWN;

        RandomAccessEntryIterator(final ByteBufferRandomAccessPage thePage, final int theStartIndex, final boolean theStopAtEmpty) {
            startIndex = theStartIndex;
            stopAtEmpty = theStopAtEmpty;
            // This single cursor is reused for every slot. next() always returns the same object,
            // so callers must copy what they need before moving on.
            entry = new BufferRangeEntry(thePage.data);
            entry.keyLength = keyLength;
            entry.valueLength = valueLength;
            reset(thePage);
        }

        /**
         * Advance to the next non-empty entry, moving into overflow pages when the current page
         * has been walked completely
         */
        private void fetchNext() {
            if (hasNext.isKnown()) {
                return;
            }

            // A slot already returned by next() is stepped over rather than returned again.
            boolean aSkip = canDelete;
            canDelete = false;

            hasNext = Bool.FALSE;
            while (hasNext == Bool.FALSE) {
                if (aSkip) {
                    aSkip = false;
                }
                else if (!isEmpty(entry)) {
                    hasNext = Bool.TRUE;
                    break;
                }
                else if (stopAtEmpty) {
                    // we've found a blank entry, so the probe goes on from the start slot of the
                    // next overflow page, if there is one
                    if (currPage.overflow == null) {
                        break;
                    }
                    reset(currPage.overflow());
                    continue;
                }

                // Slots wrap around. With 314 slots, slot 313 is followed by slot 0.
                currentIndex = (currentIndex + 1) % tableSize;

                // end of the bucket
                if (currentIndex == startIndex) {
                    // check the next overflow
                    if (currPage.overflow == null) {
                        // End of the chain, so hasNext stays FALSE.
                        break;
                    }
                    reset(currPage.overflow());
                }
                else if (currentIndex == 0) {
                    // wrap around to the first slot
                    entry.keyOffset = RESERVED_SIZE;
                    entry.valueOffset = entry.keyOffset + keyLength;
                }
                else {
                    // move from the end of the previous entry to the beginning of the next one
                    entry.keyOffset = entry.valueOffset + valueLength;
                    entry.valueOffset = entry.keyOffset + keyLength;
                }
            }
        }

        private boolean isEmpty(final BufferRangeEntry theEntry) {
            // an entry is empty when all bytes of its key are zero
            return HashUtil.rangeEquals(theEntry.bytes, theEntry.keyOffset, theEntry.keyLength, (byte)0);
        }

        /**
         * reset to use {@link #startIndex} as the starting point
         */
        private void reset(final int theStartIndex) {
            startIndex = theStartIndex;
            reset(currPage);
        }

        /**
         * reset to walk the passed in page from the start index
         */
        private void reset(final ByteBufferRandomAccessPage thePage) {
            entry.bytes = thePage.data;
            currPage = thePage;
            // A negative start index begins the walk at slot 0.
            currentIndex = startIndex < 0 ? 0 : startIndex;
            canDelete = false;

            // For example, with an 8 byte key and a 4 byte value, slot 2 starts at 6 + 12 * 2 =
            // 30.
            final int aMarker = RESERVED_SIZE + (keyLength + valueLength) * currentIndex;

            entry.keyOffset = aMarker;
            entry.valueOffset = entry.keyOffset + entry.keyLength;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            fetchNext();
            return hasNext.isTrue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public EntryCursor next() {
            if (hasNext.isFalse()) {
                throw new NoSuchElementException();
            }

            canDelete = true;
            hasNext = Bool.UNKNOWN;

            return entry;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove() {
            // Only allowed once after each next().
            if (!canDelete) {
                throw new NoSuchElementException();
            }
            try {
                final byte aZero = 0;
                final ByteBuffer aBuf = entry.bytes;
                aBuf.position(entry.keyOffset);
                // Only the key bytes are zeroed. An all-zero key alone marks a slot as empty, so
                // the value bytes are left as they were.
                for (int i = 0; i < keyLength; i++) {
                    aBuf.put(aZero);
                }
                currPage.entryCount--;
                closeGap(aBuf, currentIndex);
            }
            finally {
                canDelete = false;
            }
        }

        /**
         * Move entries that follow the emptied slot back into it when their probe from their
         * start slot would otherwise stop at it.
         */
        private void closeGap(final ByteBuffer theBuf, final int theEmptyIndex) {
            int aHole = theEmptyIndex;
            final byte[] aSlot = new byte[entryLength];
            for (int j = (aHole + 1) % tableSize; j != theEmptyIndex; j = (j + 1) % tableSize) {
                final int anOffset = RESERVED_SIZE + entryLength * j;
                if (HashUtil.rangeEquals(theBuf, anOffset, keyLength, (byte)0)) {
                    return;
                }
                theBuf.position(anOffset);
                theBuf.get(aSlot);
                final int aHome = Math.max(0, indexInPage(aSlot));
                if (aHole <= j ? (aHome <= aHole || aHome > j) : (aHome <= aHole && aHome > j)) {
                    theBuf.position(RESERVED_SIZE + entryLength * aHole);
                    theBuf.put(aSlot);
                    theBuf.position(anOffset);
                    theBuf.put(new byte[keyLength]);
                    aHole = j;
                }
            }
        }

        public void replace(final EntryCursor theValue) {
            // overwrite the key and value of the current entry
            final ByteBuffer aBuf = entry.bytes;
            // Key and value are written back to back from keyOffset. This relies on valueOffset
            // being keyOffset + keyLength.
            aBuf.position(entry.keyOffset);
            aBuf.put(theValue.key());
            aBuf.put(theValue.value());
        }

        /**
         * Insert the value as a new valued entry
         */
        public void insert(final EntryCursor theValue) {
            // Only a probing iterator is left on an empty slot, which is what the write below
            // needs.
            assert stopAtEmpty;

            // Pages at or over FILL_THRESHOLD are passed over. If a different page is chosen, it
            // is walked again from startIndex to its first empty slot.
            final ByteBufferRandomAccessPage anOverflow = findPageToInsert();
            if (anOverflow != currPage) {
                reset(anOverflow);
                // if the page changed, then we need to walk to the first empty slot
                while (!isEmpty(entry)) {
                    currentIndex = (currentIndex + 1) % tableSize;
                    entry.keyOffset = RESERVED_SIZE + entryLength * currentIndex;
                    entry.valueOffset = entry.keyOffset + keyLength;
                }
            }

            final ByteBuffer aBuf = entry.bytes;
            // the iterator is on the insertion point, so write the key and value here
            aBuf.position(entry.keyOffset);
            aBuf.put(theValue.key());
            aBuf.put(theValue.value());
            currPage.entryCount++;
        }
    }
}
