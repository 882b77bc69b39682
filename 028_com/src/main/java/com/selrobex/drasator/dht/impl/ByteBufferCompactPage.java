/*
 * Stores one hash bucket page in a direct ByteBuffer, using the same layout as the array page: an
 * 8-byte header of entry count, used-data end offset and overflow address, then entries of one
 * length byte, key and value. Appends, in-place compaction on split and removals move bytes inside
 * data and keep entryCount and offset in step, while the header bytes are only encoded in write
 * and decoded in read. After dispose frees the buffer the page cannot be used.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ByteBufferCompactPage extends CompactPage {
    private static final Logger LOGGER = LoggerFactory.getLogger(ByteBufferCompactPage.class);

    public static final HashPage.Factory FACTORY = new HashPage.Factory() {
                public ByteBufferCompactPage create(PagedDiskHashTable dht) throws IOException {
                    return new ByteBufferCompactPage(dht);
                }

                public int pageSizeInMemory(int pageSize) {
                    return 160;
                }

                public int entryOverhead() {
                    return 1;
                }

                public String toString() {
                    return ByteBufferCompactPage.class.getSimpleName() + "Factory";
                }
            };

    /**
     * Methods here set the position themselves before any relative get or put, so they do not rely
     * on where an earlier call left it.
     */
    protected ByteBuffer data;

    ByteBufferCompactPage(PagedDiskHashTable dht) {
        super(dht);
        initializeByteBuffers();
        data = ByteBuffers.allocateDirect(dht.pageSize, ByteOrder.BIG_ENDIAN);
    }

    private static void initializeByteBuffers() {
        if (!ByteBuffers.isFreeDirectByteBufferAvailable()) {
            LOGGER.trace("ByteBufferCompactPage's memory is not going to be deterministically freed on dispose()");
        }
    }

    @Override
    public void reset(int address) throws IOException {
        super.reset(address);
        // clear sets position to 0 and limit to capacity without zeroing bytes; the zero
        // entryCount from super.reset marks the old bytes as unused.
        data.clear(); //ByteBuffer specific steps
    }

    @Override
    public void dispose() {
        // data is null afterwards, so any later call on this page throws NullPointerException.
        ByteBuffers.freeDirectByteBuffer(data);
        data = null;
        super.dispose();
    }

    public ByteBufferCompactPage overflow() {
        return (ByteBufferCompactPage)overflow;
    }

    /**
     * Relative puts from offset write the length byte, key and value, and the new offset is read
     * back from the position; a full buffer throws BufferOverflowException.
     */
    public void putDefinitelyFits(EntryCursor e) {
        data.position(offset);
        data.put(entryLength(e));
        data.put(e.key());
        data.put(e.value());
        offset = (short) data.position();
        entryCount++;
        setModified(true);
    }

    /**
     * Entries whose key hashes to this address stay and are packed toward the header, the rest go
     * to otherPage, then the overflow chain is redistributed. Example: A (5 bytes at 8) moves, so
     * newOffset stays 8 and iterationOffset is 13; B (4 bytes at 13) stays, so the 5-byte gap is
     * removed, B lands at 8 and both offsets become 12.
     */
    public void split(HashPage otherPage) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting page%n\tSource:%s%n\tTarget:%s", debugString(), otherPage.debugString()));
        }
        ByteBufferCompactPage newPage = (ByteBufferCompactPage) otherPage;
        //Keep track of entries that remain in this page
        short newCount = 0;
        //Offset of previous entry in this page
        int newOffset = Integer.SIZE / 8 + Short.SIZE / 8 + Short.SIZE / 8;
        int iterationOffset = newOffset;
        // Copying this cursor into newPage calls key() and value(), which move this buffer's
        // position, so the loop reads length bytes with absolute gets.
        BufferRangeEntry e = new BufferRangeEntry(data);

        for (int n = 0; n < entryCount; n++) {
            //Get single byte for compressed entry size
            byte entryLength = data.get(iterationOffset);
            e.keyOffset   = iterationOffset + 1;
            e.keyLength   = keyLength(entryLength);
            e.valueOffset = e.keyOffset + e.keyLength;
            e.valueLength = valueLength(entryLength);

            if (dht.hash(data, e.keyOffset, e.keyLength) == address) {
                //Same page, copy existing element back
                if (iterationOffset > newOffset) {
                    //didn't just copy this, shift entry rather than load, compare, and put
                    HashUtil.removeRange(data, newOffset, iterationOffset - newOffset);
                }
                //Increment iteration offset, and offset which points to next slot for item copy
                iterationOffset = newOffset + entrySize(e);
                newOffset = iterationOffset;
                newCount++;
            } else {
                //Put into newPage
                newPage.putDefinitelyFits(e);
                //Increment iteration offset
                iterationOffset = e.valueOffset + e.valueLength;
            }
        }
        entryCount = newCount;
        offset = (short) newOffset;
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
     * Detaches the overflow chain and sends each entry to this page or newPage by its hash; the
     * page each putMaybeFits returns takes the next entry for that side, and each overflow page is
     * freed once its entries are copied.
     */
    public void splitOverflows(ByteBufferCompactPage newPage) throws IOException {
        int newAddress = newPage.address;
        ByteBufferCompactPage currPage = overflow();
        ByteBufferCompactPage oldPage = this;
        //Drop the reference to the overflow chain of this page
        overflow = null;
        //Redistribute the entries of each overflow page and free it
        while (currPage != null) {
            //Start of the first entry in the overflow page
            int iterationOffset = Integer.SIZE / 8 + Short.SIZE / 8 + Short.SIZE / 8;
            BufferRangeEntry e = new BufferRangeEntry(currPage.data);

            //Iterate through and copy entries into new pages
            for (int n = 0; n < currPage.entryCount; n++) {
                //Get compressed size
                byte entryLength = currPage.data.get(iterationOffset);
                e.keyOffset   = iterationOffset + 1;
                e.keyLength   = keyLength(entryLength);
                e.valueOffset = e.keyOffset + e.keyLength;
                e.valueLength = valueLength(entryLength);
                int hash = dht.hash(e.bytes, e.keyOffset, e.keyLength);
                if (hash == address) {
                    oldPage = (ByteBufferCompactPage) oldPage.putMaybeFits(e);
                } else {
                    // Every key must hash to one of the two addresses; with assertions off, any
                    // other hash goes to newPage.
                    assert hash == newAddress : "hash(" + debugString(e) + ") = " + hash + " != {" + address + ", " + newAddress + "}";
                    newPage = (ByteBufferCompactPage) newPage.putMaybeFits(e);
                }
                //Increment iteration offset
                iterationOffset = e.valueOffset + e.valueLength;
            }
            //For next iteration, get the overflow, and free the current page
            ByteBufferCompactPage tmp = currPage.overflow();
            dht.freeOverflowPage(currPage);
            currPage = tmp;
        }
    }

    /**
     * An entry is its length byte plus key plus value, e.g. 1 + 3 + 2 = 6, so removing it closes a
     * 6-byte gap and lowers offset by 6.
     */
    protected void remove(int entryOffset) throws IOException {
        byte compressedLength = data.get(entryOffset);
        int entryLength = keyLength(compressedLength) + valueLength(compressedLength) + 1;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, entryOffset,
                    entryLength, entryCount));
        }
        HashUtil.removeRange(data, entryOffset, entryLength);
        entryCount--;
        offset -= entryLength;
        setModified(true);
    }

    @Override
    public Iterator<EntryCursor> iterator() {
        // One BufferRangeEntry is reused; setEntryData swaps in the buffer of whichever page the
        // iterator passes in.
        return new RangeEntryIterator<ByteBufferCompactPage, BufferRangeEntry>(this, new BufferRangeEntry(data)) {
            @Override
            protected void setEntryData(ByteBufferCompactPage page) {
                entry.bytes = page.data;
            }

            @Override
            protected byte getEntryLength(ByteBufferCompactPage page, int offset) {
                return page.data.get(offset);
            }
        };
    }

    public int read(HashPageIO reader) throws IOException {
        reader.read(address, data);
        // The header is decoded from byte 0 with relative gets, two shorts then the overflow
        // address, leaving the position at 8.
        data.position(0);
        entryCount = data.getShort();
        offset = data.getShort();
        assert offset >= 8 : String.format("Error reading page: %d offset %d < %d", address, offset, 8);
        int overflowAddress = data.getInt();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read page: %d (%d elements) (ovfl: %d)", address, entryCount, overflowAddress));
        }
        setModified(false);
        return overflowAddress;
    }

    /**
     * Writes the header into the first 8 bytes, with 0 as the overflow address when there is none,
     * then leaves the position at offset, the end of entry data, before handing data to writer.
     */
    public void write(HashPageIO writer) throws IOException {
        setModified(false);
        data.position(0);
        data.putShort(entryCount);
        data.putShort(offset);
        int overflowAddress = overflow == null ? 0 : overflow.address();
        data.putInt(overflowAddress);
        data.position(offset);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write page: %d (ovfl: %d) (%d elements)",
                    address, overflow == null ? 0 : overflow.address(), entryCount));
        }
        writer.write(address, data);
    }
}
