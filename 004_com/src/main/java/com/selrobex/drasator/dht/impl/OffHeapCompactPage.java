/*
 * Keeps one hash-table page in an off-heap buffer whose first 8 bytes are a header (short entry
 * count, short end offset, int overflow address) and whose entries follow from byte 8, each one
 * length byte and then the key and value bytes. New entries are appended at offset. Remove and
 * split close gaps by shifting later bytes down. read fills the buffer from a HashPageIO and
 * returns the overflow address so the caller can load the chain. write rebuilds the header and
 * stores bytes 0..offset. Splitting sends entries whose key hash no longer matches this page's
 * address to another page and redistributes the whole overflow chain.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Data page for a {@link PagedDiskHashTable} implementation
 * that stores the in memory modifications off heap.
 */
class OffHeapCompactPage extends CompactPage {

    /**
     * entryOverhead is 1, matching the single length byte stored before each entry;
     * pageSizeInMemory returns 80 whatever pageSize is passed.
     */
    public static final HashPage.Factory FACTORY = new HashPage.Factory() {
        @Override
        public OffHeapCompactPage create(PagedDiskHashTable dht) throws IOException {
            return new OffHeapCompactPage(dht);
        }

        @Override
        public int pageSizeInMemory(int pageSize) {
            return 80;
        }

        @Override
        public int entryOverhead() {
            return 1;
        }

        @Override
        public String toString() {
            return OffHeapCompactPage.class.getSimpleName() + "Factory";
        }
    };

    /**
     * Holds the full page image: the header at bytes 0-7 and the entries from 8 up to offset.
     */
    protected OffHeapLongByteBuffer data;

    OffHeapCompactPage(PagedDiskHashTable dht) throws IOException {
        super(dht);
        // One off-heap buffer of dht.pageSize bytes per page; dispose releases it.
        data = LongByteBuffers.offHeap(dht.pageSize);
    }

    @Override
    public void dispose() {
        super.dispose();
        data.dispose();
    }

    @Override
    public OffHeapCompactPage overflow() {
        // The cast assumes every page in the overflow chain was created by this factory.
        return (OffHeapCompactPage) overflow;
    }

    @Override
    public void putDefinitelyFits(EntryCursor e) {
        // There is no capacity check, so the caller must already know the entry fits. The entry is
        // written at offset, and offset is then moved past it; offset is a short, so page ends
        // must stay within short range.
        data.writerIndex(offset);
        data.writeByte(entryLength(e));
        data.writeBytes(e.key());
        data.writeBytes(e.value());
        offset = (short) data.writerIndex();
        ++entryCount;
        setModified(true);
    }

    /**
     * Compacts kept entries toward byte 8 in one pass and moves the rest to otherPage. For
     * example, with A (keep, 5 bytes), B (move, 4), C (keep, 6): A stays at 8 and newOffset
     * becomes 13. B is copied out and iterationOffset becomes 17. C is shifted from 17 to 13, and
     * offset ends at 19 with a count of 2.
     */
    @Override
    public void split(HashPage otherPage) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s", debugString(), otherPage.debugString()));
        }
        OffHeapCompactPage newPage = (OffHeapCompactPage) otherPage;
        short newCount = 0;
        int newOffset = 8;
        int iterationOffset = 8;
        OffHeapRangeEntry e = new OffHeapRangeEntry(data);
        for (int n = 0; n < entryCount; ++n) {
            byte entryLength = data.getByte(iterationOffset);
            e.keyOffset = iterationOffset + 1;
            e.keyLength = keyLength(entryLength);
            e.valueOffset = e.keyOffset + e.keyLength;
            e.valueLength = valueLength(entryLength);
            // Entries whose key still hashes to this page's address stay. Any other entry goes to
            // the new page.
            if (dht.hash(data, e.keyOffset, e.keyLength) == address) {
                // A gap exists only after earlier entries were moved out; removing it shifts this
                // entry down to newOffset.
                if (iterationOffset > newOffset) {
                    HashUtil.removeRange(data, newOffset, iterationOffset - newOffset);
                }
                // After the shift the kept entry starts at newOffset, so the next entry begins
                // right after it.
                iterationOffset = newOffset + entrySize(e);
                newOffset = iterationOffset;
                ++newCount;
            } else {
                newPage.putDefinitelyFits(e);
                // only update the iteration offset if no data needs to be moved!
                iterationOffset = e.valueOffset + e.valueLength;
            }
        }
        // The header fields now describe only the compacted entries; the bytes past newOffset are
        // no longer counted.
        entryCount = newCount;
        offset = (short) newOffset;
        // Overflow entries are redistributed only after the primary page is compacted, so they
        // append after the kept entries.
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
     * Empties the overflow chain into this page and newPage. Each entry must hash to either
     * address, as the assertion states. putMaybeFits returns the page that received the entry, so
     * the next entry is written to that page.
     */
    public void splitOverflows(OffHeapCompactPage newPage) throws IOException {
        int newAddress = newPage.address;
        OffHeapCompactPage currPage = overflow();
        OffHeapCompactPage oldPage = this;
        // The chain is detached first, so appends to this page start a fresh chain instead of
        // reaching the pages being drained.
        overflow = null;
        OffHeapCompactPage nextPage;
        while (currPage != null) {
            int iterationOffset = 8;
            OffHeapRangeEntry e = new OffHeapRangeEntry(currPage.data);
            for (int n = 0; n < currPage.entryCount; ++n) {
                byte entryLength = currPage.data.getByte(iterationOffset);
                e.keyOffset = iterationOffset + 1;
                e.keyLength = keyLength(entryLength);
                e.valueOffset = e.keyOffset + e.keyLength;
                e.valueLength = valueLength(entryLength);
                int hash = dht.hash(e.buffer, e.keyOffset, e.keyLength);
                if (hash == address) {
                    oldPage = (OffHeapCompactPage) oldPage.putMaybeFits(e);
                } else {
                    assert hash == newAddress :
                            "hash(" + debugString(e) + ") = " + hash + " != {" + address + ", " + newAddress + "}";
                    newPage = (OffHeapCompactPage) newPage.putMaybeFits(e);
                }
                iterationOffset = e.valueOffset + e.valueLength;
            }
            // The next link is read before currPage is freed, because freeing it makes its
            // overflow unusable.
            nextPage = currPage.overflow();
            // free "currPage"
            dht.freeOverflowPage(currPage);
            currPage = nextPage;
        }
    }

    @Override
    protected void remove(int entryOffset) throws IOException {
        // The stored byte packs key and value lengths; the entry's full size adds 1 for that byte.
        byte compressedLength = data.getByte(entryOffset);
        int entryLength = keyLength(compressedLength) + valueLength(compressedLength) + 1;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, entryOffset, entryLength, entryCount));
        }
        HashUtil.removeRange(data, entryOffset, entryLength);
        --entryCount;
        // Later entries were shifted down by entryLength, so the end offset drops by the same
        // amount.
        offset -= entryLength;
        setModified(true);
    }

    @Override
    public Iterator<EntryCursor> iterator() {
        // One entry object is reused for every item; setEntryData points it at the buffer of
        // whichever page is given.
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

    @Override
    public int read(HashPageIO reader) throws IOException {
        ByteBuffer byteBuffer = reader.read(address);
        data.clear();
        // Copies the raw page bytes from the reader into the off-heap buffer, overwriting earlier
        // content.
        data.writeBytes(byteBuffer.array(), 0, byteBuffer.limit());
        data.readerIndex(0);
        // The writer index is set to the full page size, so the header reads below see the whole
        // page as readable.
        data.writerIndex(pageSize());
        // The header is read in the same order write stores it: count, end offset, overflow
        // address.
        entryCount = data.readShort();
        offset = data.readShort();
        assert offset >= 8 : String.format("Error reading page: %d offset %d < %d", address, offset, 8);
        int overflowAddress = data.readInt();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read page: %d (%d elements) (ovfl: %d)", address, entryCount, overflowAddress));
        }
        setModified(false);
        // The returned overflow address is 0 when the page has no overflow, the same value write
        // stores in that case.
        return overflowAddress;
    }

    @Override
    public void write(HashPageIO writer) throws IOException {
        // The header is rewritten in place at bytes 0-7; the entry bytes after it are kept as they
        // are.
        setModified(false);
        data.clear();
        data.writeShort(entryCount);
        data.writeShort(offset);
        // 0 stands for "no overflow page", which read passes back to its caller.
        int overflowAddress = (overflow == null ? 0 : overflow.address());
        data.writeInt(overflowAddress);
        // Setting the writer index to offset makes limit the count of used bytes, so only the
        // header and entries are copied.
        data.writerIndex(offset);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write page: %d (ovfl: %d) (%d elements)",
                    address, overflow == null ? 0 : overflow.address(), entryCount));
        }
        int limit = (int) data.writerIndex();
        ByteBuffer byteBuffer = writer.buffer();
        data.getBytes(0, byteBuffer.array(), 0, limit);
        // The position marks the end of the copied bytes within the writer's buffer.
        byteBuffer.position(limit);
        writer.write(address, byteBuffer);
    }
}
