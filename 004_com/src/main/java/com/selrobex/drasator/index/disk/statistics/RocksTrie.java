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
 * <p>
 * Trie implementation on RocksDB.
 * </p>
 *
 */
public final class RocksTrie extends DiskTrie<LeanCharacteristicSet> {

    /**
     * Buffer size should be a multiple of that.
     */
    private static final int BUFFER_SIZE_GRANULARITY = 4096;

    /**
     * Default cache capacity.
     */
    private static final int ROCKS_TRIE_CACHE_CAPACITY = 16384;

    /**
     * Transaction id.
     */
    private final long mTxId;

    /**
     * Rocks db store for statistics.
     */
    private final NativeKVStore mNativeKVStore;

    /**
     * Lean Characteristic set compressor.
     */
    private final LeanCharacteristicSetCompressor mCompressor;

    /**
     * Map with buffers for each thread.
     */
    private ConcurrentMap<Long, ByteBuffer> mMap = new ConcurrentHashMap<>();

    /**
     * Create trie.
     * @param theNativeDatabase native database
     * @param theTxId transaction id.
     */
    RocksTrie(NativeDatabase theNativeDatabase, long theTxId) {
        // The empty set is the trie's default value; 16384 is the entry capacity passed to the
        // cache.
        super(ROCKS_TRIE_CACHE_CAPACITY, LeanCharacteristicSet.empty(new long[]{}));
        mTxId = theTxId;
        mNativeKVStore = theNativeDatabase.getCharacteristicSetsStore();
        mCompressor = new LeanCharacteristicSetCompressor();
        Disposables.markCreated(this);
    }

    @Override
    protected LeanCharacteristicSet getValueFromDisk(long[] theKey) throws IOException {
        // The stored value decompresses to an array, and only its first set is used. The key
        // buffer is reused per thread.
        return mCompressor.decompress(new ByteArrayReader(mNativeKVStore.get(getKeyBuffer(theKey))))[0];
    }

    @Override
    protected void saveValueToDisk(long[] theKey, LeanCharacteristicSet theLeanCharacteristicSets) {
        // Key is 8 bytes of tx id plus 8 per element. For example, a 3-element key takes 8 + 24 =
        // 32 bytes, the same layout getKeyBuffer builds for reads.
        int aKeySize = Long.BYTES + (theKey.length << 3);
        int aValueSize = theLeanCharacteristicSets.valueSizeInBytes();
        ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySize);
        ByteArrayWriter aValueByteWriter = new ByteArrayWriter(aValueSize);
        try {
            serializeKey(aKeyByteWriter, theKey);
            serializeValue(aValueByteWriter, theLeanCharacteristicSets);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mNativeKVStore.put(aKeyByteWriter.asArray(), aKeySize, aValueByteWriter.asArray(), aValueSize);
        // Every write is persisted immediately, not only in finish().
        mNativeKVStore.persist();
    }

    /**
     * Serialize key: the transaction id followed by the keys.
     * @param aKeyWriter buffer for serialization
     * @param theKeys keys (refined characteristic set)
     */
    private void serializeKey(ByteArrayWriter aKeyWriter, long[] theKeys) {
        aKeyWriter.writeLongB(mTxId);
        for (long aKey : theKeys) {
            aKeyWriter.writeLongB(aKey);
        }
    }

    /**
     * Serialize VALUE.
     * @param theByteWriter destination
     * @param aCharacteristicSet characteristic sets
     * @throws IOException if occurs
     */
    private void serializeValue(ByteWriter theByteWriter, LeanCharacteristicSet aCharacteristicSet) throws IOException {
        mCompressor.compress(aCharacteristicSet, theByteWriter);
    }

    /**
     * Prepare a buffer for the given key.
     * @param theKey key
     * @return buffer
     */
    private ByteBuffer getKeyBuffer(long[] theKey) {

        int requiredBufferCapacity = Long.BYTES * (1 + theKey.length);
        ByteBuffer aByteBuffer = obtainThreadLocalBuffer(requiredBufferCapacity);

        aByteBuffer.putLong(mTxId);

        // The long view writes big-endian from the current position but does not move this
        // buffer's position. It is therefore advanced by hand to the end of the key.
        aByteBuffer.asLongBuffer()
            .put(theKey);
        aByteBuffer.position(aByteBuffer.position() + (theKey.length << 3));

        return aByteBuffer;
    }

    /**
     * Obtain thread local buffer with required capacity.
     * @param requiredBufferCapacity buffer capacity
     * @return buffer.
     */
    private ByteBuffer obtainThreadLocalBuffer(int requiredBufferCapacity) {
        // One buffer per thread id, reused across calls. A returned buffer stays valid only until
        // the same thread asks again.
        return mMap.compute(Thread.currentThread()
            .getId(), (threadId, existingBuffer) -> {

            if (existingBuffer == null) {
                return ByteBuffers.allocateDirect(requiredBufferCapacity, ByteOrder.BIG_ENDIAN);
            }

            // A large enough buffer is reused after clear, which resets the position to 0 for the
            // new key.
            if (existingBuffer.capacity() >= requiredBufferCapacity) {
                existingBuffer.clear();
                return existingBuffer;
            }

            ByteBuffers.freeDirectByteBuffer(existingBuffer);
            // Replacement buffers are rounded up to a multiple of 4096, for example 4104 bytes
            // needed gives 8192. A first allocation uses the exact size.
            int capacity = Maths.roundUp(requiredBufferCapacity, BUFFER_SIZE_GRANULARITY);
            return ByteBuffers.allocateDirect(capacity, ByteOrder.BIG_ENDIAN);
        });
    }

    @Override
    public void finish() {
        mNativeKVStore.persist();
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);
        mMap.values()
            .forEach(ByteBuffers::freeDirectByteBuffer);
        // After dispose the map is null, so any further key lookup fails.
        mMap = null;
    }

}
