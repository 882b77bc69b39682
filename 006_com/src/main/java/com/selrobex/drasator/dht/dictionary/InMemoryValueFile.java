/*
 * Keeps every record of an append-only value file in a hash map keyed by its offset, not on disk,
 * so the base class's allocation and header logic run unchanged while reads, containment checks
 * and lengths come from memory. The temporary file only satisfies the superclass constructor.
 * persist and close do nothing with it, and iteration is not supported.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.openrdf.model.Value;

public class InMemoryValueFile extends AppendOnlyValueFile {

    private LongObjectMap<ByteOutput> values;

    private long length = 0;

    public InMemoryValueFile(MappingDictionary theDictionary) throws IOException {
        super(theDictionary, File.createTempFile("inmemoryvalues", null), Metadata.empty());
        values = new LongObjectHashMap<ByteOutput>();
        length = 0;
        initialize(true, Long.MAX_VALUE);
    }

    @Override
    protected ByteBuffer readHeaderData() throws IOException {
        return ByteBuffer.allocate(0);
    }

    @Override
    protected void writeHeaderData(ByteOutput headerData) throws IOException {
        // The header is stored as an ordinary map entry at offset 0, so its bytes count toward
        // length.
        writeAllocated(headerData, 0);
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        ByteOutput storedBytes = values.get(offset);
        // Only the first bytes.length bytes of the stored record are compared, so a stored record
        // that merely starts with the given bytes also matches.
        return storedBytes != null && ArrayUtil.rangeEquals(storedBytes.data, 0, bytes.data, 0, bytes.length);
    }

    @Override
    public Value read(long offset) throws IOException {
        ByteOutput array = values.get(offset);
        // offset must be one that was passed to writeAllocated; the stored bytes are decoded from
        // a buffer wrapped over exactly their recorded length.
        return mValueIO.read(ByteBuffer.wrap(array.data, 0, array.length), mDictionary);
    }

    @Override
    protected void writeAllocated(ByteOutput bytes, long offset) throws IOException {
        values.put(offset, bytes);
        // length is the sum of all stored record sizes, header included, not the highest offset;
        // writing the same offset twice adds both sizes.
        length += bytes.length;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public synchronized void persist() throws IOException {
        //Do nothing
    }

    @Override
    public void close() throws IOException {
        persist();
    }

    @Override
    public Iterator<ObjectLongCursor<Value>> iterator() {
        throw new UnsupportedOperationException();
    }
}
