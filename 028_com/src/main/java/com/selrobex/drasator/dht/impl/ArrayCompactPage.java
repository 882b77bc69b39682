/*
 * Stores one hash bucket page in a heap byte array. The first eight bytes are a header holding the
 * entry count, the end offset of used data and the overflow page address, and entries follow, each
 * made of one length byte, key bytes and value bytes. putDefinitelyFits, split and remove move
 * bytes inside the array and keep entryCount and offset in step. The header bytes are only encoded
 * in write and decoded in read, which move the whole array through HashPageIO.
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

class ArrayCompactPage extends CompactPage {

    public static final HashPage.Factory FACTORY = new HashPage.Factory() {
                public AbstractHashPage create(PagedDiskHashTable dht) {
                    return new ArrayCompactPage(dht);
                };

                public int pageSizeInMemory(int pageSize) {
                    return pageSize + 40;
                };

                public int entryOverhead() {
                    // Each entry costs one extra byte: the length byte written ahead of its key
                    // and value.
                    return 1;
                }

                public String toString() {
                    return ArrayCompactPage.class.getSimpleName() + "Factory";
                };
            };

    /**
     * The header bytes here go stale between read and write, so the entryCount and offset fields,
     * not these bytes, hold the current values.
     */
    protected final byte[] page;

    /**
     * Wraps page in big-endian order, so data HashPageIO reads into the buffer lands directly in
     * page.
     */
    private final ByteBuffer buffer;

    ArrayCompactPage(PagedDiskHashTable dht) {
        super(dht);
        page = new byte[dht.pageSize];
        buffer = ByteBuffers.wrap(page, ByteOrder.BIG_ENDIAN);
    }

    public ArrayCompactPage overflow() {
        return (ArrayCompactPage)overflow;
    }

    /**
     * Appends at offset with no room check, so the caller must already know the entry fits;
     * running past the array end throws ArrayIndexOutOfBoundsException.
     */
    public void putDefinitelyFits(EntryCursor entry) {
        page[offset++] = entryLength(entry);
        // An Entry already points into a backing array, so its key and value ranges are copied
        // straight out of that array.
        if (entry instanceof Entry) {
            Entry e = (Entry) entry;
            System.arraycopy(e.data, e.keyOffset, page, offset, e.keyLength);
            offset += e.keyLength;
            System.arraycopy(e.data, e.valueOffset, page, offset, e.valueLength);
            offset += e.valueLength;
        }
        else {
            System.arraycopy(entry.key(), 0, page, offset, entry.keyLength());
            offset += entry.keyLength();
            System.arraycopy(entry.value(), 0, page, offset, entry.valueLength());
            offset += entry.valueLength();
        }
        entryCount++;
        setModified(true);
    }

    /**
     * Keeps entries whose key hashes to this page's address, packing them toward the header, and
     * appends the rest to otherPage. Example with A (5 bytes at 8), B (4 bytes at 13) and C at 17:
     * A moves, so newOffset stays 8 and iterationOffset becomes 13. B stays, so the tail from 13
     * is copied down to 8, B sits at 8 to 11, C now starts at 12, and both offsets become 12.
     */
    public void split(HashPage otherPage) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting bucket: %d (%d elements) to bucket: %d", address, entryCount(),
                    otherPage.address()));
        }
        ArrayCompactPage newPage = (ArrayCompactPage) otherPage;
        //Keep track of entries that remain in this page
        short newCount = 0;
        //Offset of previous entry in this page
        int newOffset = Integer.SIZE / 8 + Short.SIZE / 8 + Short.SIZE / 8;
        // Both offsets start at 8, just past the header's two 2-byte fields and 4-byte overflow
        // address.
        int iterationOffset = newOffset;
        Entry e = new Entry(page);

        for (int n = 0; n < entryCount; n++) {
            //Get single byte for  entry
            byte entryLength = page[iterationOffset];
            e.keyOffset = iterationOffset + 1;
            e.keyLength = keyLength(entryLength);
            e.valueOffset = e.keyOffset + e.keyLength;
            e.valueLength = valueLength(entryLength);
            if (dht.hash(page, e.keyOffset, e.keyLength) == address) {
                //Same page, copy existing element back
                if (iterationOffset > newOffset) {
                    //didn't just copy this, overwrite entry at "newOffset" with this entry
                    System.arraycopy(page, iterationOffset, page, newOffset, page.length - iterationOffset);
                }
                //Increment iteration offset, and offset which points to next slot for item copy
                iterationOffset = newOffset + entrySize(e);
                // After the shift the kept entry sits at newOffset and every later entry has moved
                // down by the same gap, so the next one starts right after it.
                newOffset = iterationOffset;
                newCount++;
            } else {
                //Put into newPage
                newPage.putDefinitelyFits(e);
                //Increment iteration offset
                iterationOffset = e.valueOffset + e.valueLength;
            }
        }
        // Bytes between the new offset and the old end keep their content; only entryCount and
        // offset mark them as unused.
        entryCount = newCount;
        offset = (short) newOffset;
        if (overflow != null) {
            splitOverflows(newPage);
        }
        setModified(true);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Splitted bucket %d (%d elements) to bucket %d (%d elements)",
                    address, entryCount(), otherPage.address(), otherPage.entryCount()));
            logEntries();
            otherPage.logEntries();
        }
    }

    void splitOverflows(ArrayCompactPage newPage) throws IOException {
        int newAddress = newPage.address;
        ArrayCompactPage currPage = overflow();
        // Each putMaybeFits returns the page that took the entry, and that page becomes the target
        // for the next entry going to the same side.
        ArrayCompactPage oldPage = this;
        //Drop the reference to the overflow chain of this page
        overflow = null;
        while (currPage != null) {
            //Start of the first entry in the overflow page
            int iterationOffset = Integer.SIZE / 8 + Short.SIZE / 8 + Short.SIZE / 8;
            Entry e = new Entry(currPage.page);
            //Iterate through and copy entries into new pages
            for (int n = 0; n < currPage.entryCount; n++) {
                //Get compressed size
                byte entryLength = currPage.page[iterationOffset];
                e.keyOffset = iterationOffset + 1;
                e.keyLength = keyLength(entryLength);
                e.valueOffset = e.keyOffset + e.keyLength;
                e.valueLength = valueLength(entryLength);
                int hash = dht.hash(e.data, e.keyOffset, e.keyLength);
                if (hash == address) {
                    oldPage = (ArrayCompactPage) oldPage.putMaybeFits(e);
                } else {
                    // Every key in the chain must hash to one of the two addresses; with
                    // assertions disabled an entry with any other hash goes to newPage.
                    assert hash == newAddress : hash + " != {" + address + ", " + newAddress + "}";
                    newPage = (ArrayCompactPage) newPage.putMaybeFits(e);
                }
                //Increment iteration offset
                iterationOffset = e.valueOffset + e.valueLength;
            }
            //For next iteration, get the overflow, and free the current page
            ArrayCompactPage tmp = currPage.overflow();
            // The next link is taken before the page is freed, so the walk never reads the freed
            // page again.
            dht.freeOverflowPage(currPage);
            currPage = tmp;
        }
    }

    /**
     * Deletes the entry whose length byte is at entryOffset by shifting the later used bytes over
     * it. Example: an entry at 8 with a 3-byte key and 2-byte value is 6 bytes long; with offset
     * 30, the 16 bytes from 14 move to 8 and offset becomes 24.
     */
    protected void remove(int entryOffset) throws IOException {
        byte compressedLength = page[entryOffset];
        int entryLength = keyLength(compressedLength) + valueLength(compressedLength) + 1;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, entryOffset,
                    entryLength, entryCount));
        }
        int nextOffset = entryOffset + entryLength;
        int bytesToCopy = (int)offset - nextOffset;
        System.arraycopy(page, nextOffset, page, entryOffset, bytesToCopy);
        entryCount--;
        offset -= entryLength;
        setModified(true);
    }

    @Override
    public Iterator<EntryCursor> iterator() {
        // One ArrayRangeEntry is reused for every step; setEntryData points it at the array of
        // whichever page the iterator passes in, and getEntryLength reads the length byte there.
        return new RangeEntryIterator<ArrayCompactPage, ArrayRangeEntry>(this, new ArrayRangeEntry(page)) {
            @Override
            protected void setEntryData(ArrayCompactPage page) {
                entry.data = page.page;
            }

            @Override
            protected byte getEntryLength(ArrayCompactPage page, int offset) {
                return page.page[offset];
            }
            
        };
    }

    /**
     * Returns the overflow address from the header for the caller to follow; write stores 0 when
     * there is no overflow page.
     */
    public int read(HashPageIO reader) throws IOException {
        reader.read(address, buffer);
        int readBytes = buffer.limit();
        assert readBytes == -1 || readBytes == page.length : String.format("Error reading page %d: expected %d read %d",
                address, page.length, readBytes);
        //Header: entry count, offset, overflow address
        entryCount = Serializers.SHORT.deserialize(page, 0);
        offset = Serializers.SHORT.deserialize(page, 2);
        // The end offset can never be below 8, where the first entry starts.
        assert offset >= 8 : String.format("Error reading page: %d offset %d < %d", address, offset, 8);
        int overflowAddress = Serializers.INT.deserialize(page, 4);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read bucket: %d (%d elements) (ovfl: %d)", address, entryCount, overflowAddress));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug("Page data: " + Arrays.toString(page));
        }
        setModified(false);
        return overflowAddress;
    }

    public void write(HashPageIO writer) throws IOException {
        setModified(false);
        Serializers.SHORT.serialize(entryCount, page, 0);
        Serializers.SHORT.serialize(offset, page, 2);
        int overflowAddress = overflow == null ? 0 : overflow.address();
        Serializers.INT.serialize(overflowAddress, page, 4);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write bucket: %d (ovfl: %d) (%d elements)",
                    address, overflow == null ? 0 : overflow.address(), entryCount));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug("Page data: " + Arrays.toString(page));
        }
        // A limit of the full array length sends the whole page to writer, not just the used part.
        buffer.limit(page.length);
        writer.write(address, buffer);
    }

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
}
