package com.selrobex.drasator.dht.impl;

import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Page layout: an 8-byte header (short entry count, short end offset, int overflow page address),
 * then entries stored back to back, each as one length byte followed by the key bytes and the
 * value bytes.
 */
class OffHeapCompactPage extends CompactPage {

    public static final HashPage.Factory FACTORY = new HashPage.Factory() {
        @Override
        public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
            return new PagedDiskHashTable(builder);
        }

        @Override
        public OffHeapCompactPage create(PagedDiskHashTable dht) throws IOException {
            return new OffHeapCompactPage(dht);
        }

        @Override
        public int pageSizeInMemory(int pageSize) {
            // byte buffer backing data
            return 80;
        }

        @Override
        public int entryOverhead() {
            // The one length byte written in front of every entry.
            return 1;
        }

        @Override
        public String toString() {
            return OffHeapCompactPage.class.getSimpleName() + "Factory";
        }
    };

    protected OffHeapLongByteBuffer data;

    /**
     * Create a new single page
     *
     * @param dht
     * @throws IOException
     */
    OffHeapCompactPage(PagedDiskHashTable dht) throws IOException {
        super(dht);

        // The buffer spans the whole page, header included, so entries start at byte 8.
        this.data = LongByteBuffers.offHeap(dht.pageSize);
    }

    public void dispose() {
        data.dispose();
    }

    public OffHeapCompactPage overflow() {
        return (OffHeapCompactPage) overflow;
    }

    @Override
    public void putDefinitelyFits(EntryCursor e) {
        // Write at the end
        data.writerIndex(offset);

        data.writeByte(entryLength(e));
        data.writeBytes(e.key());
        data.writeBytes(e.value());

        // Move the end offset past the new entry and count it
        offset = (short) data.writerIndex();
        entryCount++;
        setModified(true);
    }

    /**
     * Iterate through the elements on this node and move elements to another node
     *
     * @param otherPage
     * @throws java.io.IOException
     */
    @SuppressWarnings({"unchecked"})
    public void split(HashPage otherPage) throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s",
                    debugString(), otherPage.debugString()));
        }

        OffHeapCompactPage newPage = (OffHeapCompactPage) otherPage;

        // preparation indices and pointers; entries start after the 8 byte header
        short newCount = 0;
        int newOffset = 8;
        int iterationOffset = 8;

        // One cursor is reused for every entry; only its coordinates change.
        OffHeapRangeEntry e = new OffHeapRangeEntry(data);

        for (int n = 0; n < entryCount; n++) {
            byte entryLength = data.getByte(iterationOffset);

            // update entry coordinates
            e.keyOffset = iterationOffset + 1;
            e.keyLength = keyLength(entryLength);
            e.valueOffset = e.keyOffset + e.keyLength;
            e.valueLength = valueLength(entryLength);

            // if it belong the old page
            if (dht.hash(data, e.keyOffset, e.keyLength) == this.address) {

                // close the gap left by entries moved to the new page
                if (iterationOffset > newOffset) {
                    HashUtil.removeRange(data, newOffset, iterationOffset - newOffset);
                }

                // After removeRange the current entry sits at newOffset, so the scan resumes right
                // behind it, not at its old position.
                iterationOffset = newOffset + entrySize(e);
                newOffset = iterationOffset;
                newCount++;
            }
            // copy to new page
            else {

                // Moved entries total no more than this page already held, and both pages use the
                // same page size, so they fit as long as the target page starts empty.
                newPage.putDefinitelyFits(e);

                // Nothing was removed, so the scan just skips over the copied entry.
                iterationOffset = e.valueOffset + e.valueLength;
            }

        }

        // update according to the kept entries
        entryCount = newCount;
        offset = (short) newOffset;

        // split overflow pages
        if (overflow != null) {
            splitOverflows(newPage);
        }

        setModified(true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitted page%n\tSource:%s%n\tTarget:%s",
                    debugString(), otherPage.debugString()));

            logEntries();
            otherPage.logEntries();
        }
    }

    /**
     * Redistributes every entry of this page's overflow chain between this page and newPage,
     * building fresh overflow chains for both and freeing the old chain pages.
     */
    public void splitOverflows(OffHeapCompactPage newPage) throws IOException {
        // Move addresses to local vars
        int newAddress = newPage.address;

        OffHeapCompactPage currPage = overflow();
        OffHeapCompactPage oldPage = this;

        // Detached first so that kept entries are appended to a new chain and never into the pages
        // still being read.
        this.overflow = null;

        // Set next pointers
        OffHeapCompactPage nextPage;

        // foreach overflow
        while (currPage != null) {
            int iterationOffset = 8;
            OffHeapRangeEntry e = new OffHeapRangeEntry(currPage.data);
            // foreach value
            for (int n = 0; n < currPage.entryCount; n++) {
                byte entryLength = currPage.data.getByte(iterationOffset);

                // update entry coordinates
                e.keyOffset = iterationOffset + 1;
                e.keyLength = keyLength(entryLength);
                e.valueOffset = e.keyOffset + e.keyLength;
                e.valueLength = valueLength(entryLength);

                // if it belong the old page
                int hash = dht.hash(e.buffer, e.keyOffset, e.keyLength);
                if (hash == this.address) {
                    // putMaybeFits may return a newly added overflow page; later entries must be
                    // written there, so the target advances.
                    oldPage = (OffHeapCompactPage) oldPage.putMaybeFits(e);
                }
                // copy to new page
                else {
                    // After a split, every key must hash to either the old or the new address.
                    assert (hash == newAddress)
                            : "hash(" + debugString(e) + ") = " + hash + " != {" + this.address + ", " + newAddress + "}";
                    newPage = (OffHeapCompactPage) newPage.putMaybeFits(e);
                }
                iterationOffset = e.valueOffset + e.valueLength;
            }

            // Taken before freeing, because the freed page must not be read afterwards.
            nextPage = currPage.overflow();

            // free the processed overflow page and move to the next one
            dht.freeOverflowPage(currPage);
            currPage = nextPage;
        }
    }

    /**
     * Remove element from page.
     * <p>Remove the element shifting the following elements over it
     *
     * @param entryOffset element offset to remove
     */
    @Override
    protected void remove(int entryOffset) throws IOException {

        byte compressedLength = data.getByte(entryOffset);
        // The +1 counts the length byte itself.
        int entryLength = (keyLength(compressedLength) + valueLength(compressedLength)) + 1;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d",
                    this.address, entryOffset, entryLength, this.entryCount));
        }

        // Remove the entry bytes from the page
        HashUtil.removeRange(data, entryOffset, entryLength);

        entryCount--;
        // the end of the data moves back by the removed entry size
        offset -=  entryLength;

        // Mark as dirty
        setModified(true);
    }

    public Iterator<EntryCursor> iterator() {
        return new RangeEntryIterator<OffHeapCompactPage, OffHeapRangeEntry>(this, new OffHeapRangeEntry(data)) {
            @Override
            protected void setEntryData(OffHeapCompactPage page) {
                entry.buffer = page.data;
            }

            @Override
            protected byte getEntryLength(OffHeapCompactPage page, int offset) {
                return page.data.getByte(offset);
            }
        };
    }

    /**
     * Implementation of the abstract function
     *
     * @param io
     */
    public int read(HashPageIO io) throws IOException {
        // Read from file
        ByteBuffer byteBuffer = io.read(address);
        data.clear();
        data.writeBytes(byteBuffer.array(), 0, byteBuffer.limit());
        data.readerIndex(0);
        // Marks the full page as readable so the header and entries can be read back.
        data.writerIndex(pageSize());

        // Read values
        entryCount = data.readShort();
        offset = data.readShort();

        // The end offset can never fall inside the 8-byte header.
        assert(offset >= 8)
                : String.format("Error reading page: %d offset %d < %d", address, offset, 8);

        // Read overflow address
        int overflowAddress = data.readInt();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read page: %d (%d elements) (ovfl: %d)", address, entryCount, overflowAddress));
        }

        setModified(false);
        return overflowAddress;
    }

    /**
     * Implementation of the abstract function
     *
     * @param io
     */
    public void write(HashPageIO io) throws IOException {

        // Cleared before the write rather than after, so the page is already marked clean when
        // io.write is called.
        setModified(false);

        // Prepare write buffer
        data.clear();

        // Write elements before resetting offset reference
        data.writeShort(entryCount);
        data.writeShort(offset);

        int overflowAddress = overflow == null ? 0 : overflow.address();
        data.writeInt(overflowAddress);
        data.writerIndex(offset);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write page: %d (ovfl: %d) (%d elements)",
                    address, overflow == null ? 0 : overflow.address(), entryCount));
        }

        // Equals offset, so only the header and live entries go to disk and the unused tail is
        // left out.
        int limit = (int) data.writerIndex();

        ByteBuffer byteBuffer = io.buffer();
        data.getBytes(0, byteBuffer.array(), 0, limit);
        byteBuffer.position(limit);

        // Write page
        io.write(address, byteBuffer);
    }

}
