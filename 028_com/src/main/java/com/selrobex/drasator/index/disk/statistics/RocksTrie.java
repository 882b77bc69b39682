/*
 * Disk-backed trie of characteristic sets, on top of DiskTrie with a 16384-entry cache and an
 * empty set as its default value. Each entry is stored in the database's characteristic sets
 * store. Its key is the trie's transaction id followed by the key longs, all big-endian, and its
 * value is compressed by LeanCharacteristicSetCompressor. Reads build keys in a direct buffer kept
 * per thread id in mMap. Writes build fresh byte arrays and flush after each put. dispose frees
 * every per-thread buffer and nulls the map, so no read may follow it.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Maths;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.disk.DiskTrie;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetCompressor;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Trie used for storing trie and initial Characteristic sets
 * The trie is stored on disk.
 * Class use Disposable pattern to track whether it is closed properly.
 */
public final class RocksTrie extends DiskTrie<LeanCharacteristicSet> {
    /**
     * Grown key buffers are rounded up to a multiple of this; for example, a 600-long key needs
     * 4808 bytes and gets 8192.
     */
    private static final int BUFFER_SIZE_GRANULARITY = 4096;

    private static final int ROCKS_TRIE_CACHE_CAPACITY = 16384;

    private final long mTxId;
    private final NativeKVStore mNativeKVStore;
    private final LeanCharacteristicSetCompressor mCompressor;
    // key buffers, one per thread id
    private ConcurrentMap<Long, ByteBuffer> mMap = new ConcurrentHashMap<>();

    RocksTrie(NativeDatabase theNativeDatabase, long theTxId) {
        super(ROCKS_TRIE_CACHE_CAPACITY, LeanCharacteristicSet.empty(new long[0]));
        mTxId = theTxId;
        mNativeKVStore = theNativeDatabase.getCharacteristicSetsStore();
        mCompressor = new LeanCharacteristicSetCompressor();
        Disposables.markCreated(this);
    }

    @Override
    protected LeanCharacteristicSet getValueFromDisk(long[] theKey) throws IOException {
        // The store value is decompressed and only the first set of the resulting array is
        // returned.
        return mCompressor.decompress(new ByteArrayReader(mNativeKVStore.get(getKeyBuffer(theKey))))[0];
    }

    @Override
    protected void saveValueToDisk(long[] theKey, LeanCharacteristicSet value) {
        // Eight bytes for the transaction id plus eight per key long; for example, a 3-long key
        // gives 32 bytes.
        int aKeySize = Long.BYTES + (theKey.length << 3);
        int aValueSize = value.valueSizeInBytes();
        ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySize);
        ByteArrayWriter aValueByteWriter = new ByteArrayWriter(aValueSize);

        try {
            serializeKey(aKeyByteWriter, theKey);
            serializeValue(aValueByteWriter, value);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        mNativeKVStore.put(aKeyByteWriter.asArray(), aKeySize, aValueByteWriter.asArray(), aValueSize);
        // Flushing after every put makes each value reach the store before the method returns.
        mNativeKVStore.flush();
    }

    private void serializeKey(ByteArrayWriter aKeyWriter, long[] theKeys) {
        aKeyWriter.writeLongB(mTxId);
        for (long aKey: theKeys) {
            aKeyWriter.writeLongB(aKey);
        }
    }

    private void serializeValue(ByteWriter theByteWriter, LeanCharacteristicSet aCharacteristicSet) throws IOException {
        mCompressor.compress(aCharacteristicSet, theByteWriter);
    }

    /**
     * Writes the transaction id, then the key through a long view. The view does not move the
     * parent's position, so the position is advanced by hand. The buffer is returned with its
     * position at the end of the key; for example, 24 for a 2-long key.
     */
    private ByteBuffer getKeyBuffer(long[] theKey) {

        int requiredBufferCapacity = (Long.BYTES * (1 + theKey.length));
        ByteBuffer aByteBuffer = obtainThreadLocalBuffer(requiredBufferCapacity);

        aByteBuffer.putLong(mTxId);
        aByteBuffer.asLongBuffer().put(theKey);

        aByteBuffer.position(aByteBuffer.position() + theKey.length * 8);
        return aByteBuffer;
    }

    /**
     * compute runs atomically per thread id, so each thread reuses its own buffer. A buffer too
     * small for the key is freed and replaced by a larger one.
     */
    private ByteBuffer obtainThreadLocalBuffer(int requiredBufferCapacity) {
        return mMap.compute(Thread.currentThread().getId(), (threadId, existingBuffer) -> {
            if (existingBuffer == null) {
                return ByteBuffers.allocateDirect(requiredBufferCapacity, ByteOrder.BIG_ENDIAN);
            }
            if (existingBuffer.capacity() >= requiredBufferCapacity) {
                // Clearing resets the position so the next key is written from offset 0.
                existingBuffer.clear();
                return existingBuffer;
            }
            ByteBuffers.freeDirectByteBuffer(existingBuffer);
            int capacity = Maths.roundUp(requiredBufferCapacity, BUFFER_SIZE_GRANULARITY);
            return ByteBuffers.allocateDirect(capacity, ByteOrder.BIG_ENDIAN);
        });
    }

    @Override
    public void finish() {
        mNativeKVStore.flush();
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);
        // Frees the direct buffer of every thread that ever read a key.
        mMap.values().forEach(ByteBuffers::freeDirectByteBuffer);
        mMap = null;
    }
}
