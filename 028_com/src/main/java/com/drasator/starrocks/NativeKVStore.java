/*
 * Java face of one native key-value column family. Each public operation forwards to a private
 * native method along with the database and column-family addresses inherited from
 * NativeColumnFamily. The class also hands out batch managers, SST file writers and iterators
 * bound to the same handles. The storage kernel address is used for file import and SST writers,
 * while the owning database is only stored and returned.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.iterator.DefaultIterator;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeKVStore extends NativeColumnFamily {

	/**
	 * Used only by importFiles, the SST writer factories and its accessor.
	 */
	private final long mStarrocksKernelAddress; // pointer to owning storage kernel
	private final NativeDatabase mOwningDb;

	public NativeKVStore(final long theNativeAddress, final long theRocksDbAddress, final long theStarrocksKernelAddress, final NativeDatabase theOwningDb) {
		super(theNativeAddress, theRocksDbAddress);
		mOwningDb = theOwningDb;
		mStarrocksKernelAddress = theStarrocksKernelAddress;
	}

	/**
	 * Passes -1 as the size, and the concurrency flag is fixed to true here and in newBatch(int)
	 * and newBatch(int, boolean); only the three-argument overload lets the caller choose it.
	 */
	public RocksBatchManager newDefaultBatch(boolean theBulkMode){
		return new RocksBatchManager(-1, this, true ,theBulkMode);
	}

	/**
	 * Same as the two-argument overload with bulk mode off.
	 */
	public RocksBatchManager newBatch(int theSize) {
		return new RocksBatchManager(theSize, this, true, false);
	}

	public RocksBatchManager newBatch(int theBatchSize, boolean theBulkMode) {
		return new RocksBatchManager(theBatchSize, this, true, theBulkMode);
	}

	/**
	 * The only batch factory that lets the caller pass false for the concurrency flag.
	 */
	public RocksBatchManager newBatch(int batchSize, boolean isConcurrent, boolean bulkLoad) {
		return new RocksBatchManager(batchSize, this, isConcurrent, bulkLoad);
	}


	public byte[] get(final byte[] theKey, final int theKeyLen) {
		return getBA(rocksDbAddress, nativeAddress, theKey, theKeyLen);
	}

	public byte[] get(final ByteBuffer theByteBuffer) {
		// The buffer's current position is passed as the offset; this Java code does not move the
		// position.
		return getBB(rocksDbAddress, nativeAddress, theByteBuffer, theByteBuffer.position());
	}

	public byte[] getBELong(final long theKey) {
		// The key goes through Utils.toBigEndian before the native call, so a lookup for 1 passes
		// Utils.toBigEndian(1), not 1; existsBELong does the same.
		return getLong(rocksDbAddress, nativeAddress, Utils.toBigEndian(theKey));
	}

	public boolean existsBELong(final long theKey) {
		return existsLong(rocksDbAddress, nativeAddress, Utils.toBigEndian(theKey));
	}

	private native byte[] getLong(final long theRocksDbAddress, final long theNativeAddress, final long theKey);

	private native byte[] getBB(final long theRocksDbAddress, final long theNativeAddress, final ByteBuffer theByteBuffer, final int theOffset);

	private native byte[] getBA(final long theRocksDbAddress, final long theNativeAddress, final byte[] theKey, final int theKeyLen);

    private native boolean existsLong(final long theRocksDbAddress, final long theNativeAddress, final long theKey);

	public void put(final byte[] theKey, final int theKeySize, final byte[] theValue, final int theValueSize) {
		put(rocksDbAddress, nativeAddress, theKey, theKeySize, theValue, theValueSize);
	}

    public void remove(final byte[] theKey, final int theKeyLen) {
        remove(rocksDbAddress, nativeAddress, theKey, theKeyLen);
    }

	/**
	 * Returns whatever array the native call returns, unchanged.
	 */
	public byte[] putIfAbsent(final byte[] theKey, final int theKeyLen, final byte[] theValue, final int theValueLen) {
		return putIfAbsent(rocksDbAddress, nativeAddress, theKey, theKeyLen, theValue, theValueLen);
	}

    private native void put(final long theRocksDbAddress, final long theNativeAddress,
							final byte[] theKey, final int theKeySize,
							final byte[] theValue, final int theValueSize);
    private native byte[] putIfAbsent(final long theRocksDbAddress, final long theNativeAddress,
                                      final byte[] theKey, final int theKeyLen,
                                      final byte[] theValue, final int theValueLen);

    private native void remove(final long theRocksDbAddress, final long theNativeAddress,
                               final byte[] theKey, final int theKeyLen);

    public long size() {
        return size(rocksDbAddress, nativeAddress);
    }

    public long estimatedSize() {
        return estimatedSize(rocksDbAddress, nativeAddress);
    }

    /**
     * Flushes this store's memtable to disk.
     */
    public void flush() {
        flush(rocksDbAddress, nativeAddress);
    }

    private native long size(long theRocksDbAddress, long theNativeAddress);

    private native long estimatedSize(long theRocksDbAddress, long theNativeAddress);

    private native void flush(long theRocksDbAddress, long theNativeAddress);

    public long starrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    public void importFiles(String theFilePath) throws IOException {
        // Any IOException comes from the native import; the kernel address is passed alongside the
        // two store addresses.
        importFiles(rocksDbAddress, nativeAddress, mStarrocksKernelAddress, theFilePath);
    }

    public ValueSstFileWriter newValueSstFileWriter(final String theSstFilePath,
			                                        final int theBufferSize,
			                                        final byte theCompression) {
        // SST writers get the column-family address and the kernel address but not the database
        // address; the dictionary writer is built the same way.
        return new ValueSstFileWriter(theSstFilePath, nativeAddress, theBufferSize, theCompression, mStarrocksKernelAddress);
    }

    public DictionarySstFileWriter newDictionarySstFileWriter(final String theSstFilePath,
			                                                  final int theBufferSize,
			                                                  final byte theCompression) {
	    return new DictionarySstFileWriter(theSstFilePath, nativeAddress, theBufferSize, theCompression, mStarrocksKernelAddress);
    }

    public NativeDatabase getOwningDatabase() {
        return mOwningDb;
    }

    public DefaultIterator getDefaultIterator() {
        // Iterators take their addresses through dbAddress() and nativeAddress() rather than the
        // fields used elsewhere.
        return new DefaultIterator(dbAddress(), nativeAddress());
    }

    public LongKeyIterator getLongIterator() {
        return new LongKeyIterator(dbAddress(), nativeAddress());
    }

    private native void importFiles(final long theRocksDbAddress, final long theNativeAddress,
            final long theStarrocksKernelAddress, final String theFilePath) throws IOException;

	public void cleanupBlockCache() {
		// Passes only the column-family address, unlike the other native calls in this class.
		cleanupBlockCache0(nativeAddress);
	}

	private native void cleanupBlockCache0(final long theNativeAddress);

}
