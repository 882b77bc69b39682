/*
 * Java side of one native key-value store inside a NativeDatabase, carrying three raw addresses:
 * the store's own handle, the database handle and a kernel handle. Most operations pass the
 * database address together with the store handle to instance native methods. Lookups, puts,
 * sizing, file import and persistence all go straight to native code. The store also builds batch
 * managers and SST file writers bound to this instance, and its name is read from native code once
 * and cached.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.batches.DefaultRocksBatchManager;
import com.drasator.starrocks.batches.LongKeyRocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>Represents a native key-value store owned by a {@link NativeDatabase}.</p>
 */
public class NativeKVStore extends ThreadSafeNativeObject {

    private final long rocksDbAddress;
    private final long mStarrocksKernelAddress;
    private final NativeDatabase mOwningDb;
    private final String mCfName;

    public NativeKVStore(final long theNativeAddress,
                         long theRocksDbAddress,
                         long theStarrocksKernelAddress,
                         final NativeDatabase theOwningDb) {
        super(theNativeAddress);
        mOwningDb = theOwningDb;
        rocksDbAddress = theRocksDbAddress;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
        // The name is fetched once through a static native call and cached, so getName never calls
        // into native code.
        mCfName = getName(theNativeAddress);
    }

    @Override
    protected void disposeInternal() {
        // do nothing
    }

    public DefaultRocksBatchManager newBatch(final int batchSize) {
        return new DefaultRocksBatchManager(batchSize, this);
    }

    public DefaultRocksBatchManager newEmptyBatch(final boolean bulkLoad) {
        // Passes size 0 with true in the slot the four-argument overload uses for isConcurrent, so
        // this builds an empty concurrent batch.
        return new DefaultRocksBatchManager(0, this, true, bulkLoad);
    }

    public DefaultRocksBatchManager newBatch(final int batchSize,
                                             final boolean bulkLoad) {
        return new DefaultRocksBatchManager(batchSize, this, bulkLoad);
    }

    public DefaultRocksBatchManager newDefaultBatch(final boolean bulkLoad) {
        // A size of -1 is passed for the default-sized variants, here and in
        // newDefaultLongKeyedBatch, and the batch manager decides what it means.
        return new DefaultRocksBatchManager(-1, this, bulkLoad);
    }

    public DefaultRocksBatchManager newBatch(final int batchSize,
                                             final boolean isConcurrent,
                                             final boolean bulkLoad) {
        return new DefaultRocksBatchManager(batchSize, this, isConcurrent, bulkLoad);
    }

    public LongKeyRocksBatchManager newEmptyLongKeyedBatch() {
        return new LongKeyRocksBatchManager(this);
    }

    public LongKeyRocksBatchManager newLongKeyedBatch(final int batchSize) {
        return new LongKeyRocksBatchManager(batchSize, this);
    }

    public LongKeyRocksBatchManager newDefaultLongKeyedBatch() {
        return new LongKeyRocksBatchManager(-1, this);
    }


    public byte[] get(final byte[] theKey) {
        // The whole array is used as the key, since its full length is passed as the key size.
        return getBA(rocksDbAddress, nativeAddress, theKey, theKey.length);
    }

    public byte[] get(final ByteBuffer theByteBuffer) {
        // No key length is passed, so the buffer's current position is the only bound this call
        // supplies.
        return getBB(rocksDbAddress, nativeAddress, theByteBuffer, theByteBuffer.position());
    }

    public long getLong(final ByteBuffer theByteBuffer, long theDefaultValue) {
        // theDefaultValue is handed to native code along with the key buffer and its position,
        // rather than applied on the Java side.
        return getLongBB(rocksDbAddress, nativeAddress, theByteBuffer, theByteBuffer.position(), theDefaultValue);
    }

    private native long getLongBB(long theRocksDbAddress, long theNativeAddress, ByteBuffer theByteBuffer, int theOffset, long theDefaultValue);

    private native byte[] getBB(long theRocksDbAddress, long theNativeAddress, ByteBuffer theByteBuffer, int theOffset);

    private native byte[] getBA(long theRocksDbAddress, long theNativeAddress, byte[] theKey, int theKeySize);

    public void put(final byte[] theKey, final int theKeySize, final byte[] theValue, final int theValueSize) {
        // The sizes travel with the arrays, so reused arrays can be longer than the key or value
        // they carry.
        put(rocksDbAddress, nativeAddress, theKey, theKeySize, theValue, theValueSize);
    }

    private native void put(long theRocksDbAddress, long theNativeAddress, byte[] theKey, int keySize, byte[] theValue, int valueSize);

    public long dbAddress() {
        return rocksDbAddress;
    }

    public long starrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    // ************************************************************************
    // Interaction with RocksDB
    // ************************************************************************

    public long size() {
        return size(rocksDbAddress, nativeAddress);
    }

    public long estimatedSize() {
        return estimatedSize(rocksDbAddress, nativeAddress);
    }

    public void importFiles(final String thePathValue) throws IOException {
        importFiles(rocksDbAddress, nativeAddress, thePathValue);
    }

    public StarRocksSstFileWriter newSstFileWriter(final String theSstFilePath, final int theBufferSize, final byte theCompression) {
        // Unlike the other operations, the writer receives only this store's handle and not the
        // database address.
        return new StarRocksSstFileWriter(theSstFilePath, nativeAddress, theBufferSize, theCompression);
    }

    public void persist() {
        persist(rocksDbAddress, nativeAddress);
    }

    public String getName() {
        return mCfName;
    }

    public  NativeDatabase getOwningDatabase(){
        return mOwningDb;
    }

    // ************************************************************************
    // Native Methods
    // ************************************************************************

    private native void dispose(long nativeAddress);

    private native void persist(long rocksDbAddress, long nativeAddress);

    private native long size(long rocksDbAddress, long nativeAddress);

    private native long estimatedSize(long rocksDbAddress, long nativeAddress);

    private native void importFiles(long rocksDbAddress, long nativeAddress, String thePathValue) throws IOException;

    private static native String getName(long nativeAddress);
}
