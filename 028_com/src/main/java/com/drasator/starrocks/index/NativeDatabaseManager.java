package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadSafeNativeObject;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Creates and drops the native databases of a kernel. A database is created by a transaction,
 * which its column family names record, and dropped when no transaction can see it any longer.
 */
public final class NativeDatabaseManager extends ThreadSafeNativeObject {
    private final long mRocksDbAddress;
    private final long mStarrocksKernelAddress;

    public NativeDatabaseManager(final long theNativeAddress, final long theRocksDbAddress, final long theStarrocksKernelAddress) {
        super(theNativeAddress);
        mRocksDbAddress = theRocksDbAddress;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
    }

    /**
     * Create a new version of the named database for the transaction.
     *
     * @param theTmpSstLocation where its SST files are written before they are imported
     */
    public NativeDatabase newNativeDatabase(final String theName, final Txn theTxn, final NativeDatabaseOptions theOptions,
                                            final Path theTmpSstLocation) throws IOException {
        final long aDatabase = createDatabase(nativeAddress(), theName, theTxn.beginTimestamp(), theOptions.nativeAddress());
        return new NativeDatabase.Builder().nativeAddress(aDatabase)
                                           .rocksdbAddress(mRocksDbAddress)
                                           .starrocksKernel(mStarrocksKernelAddress)
                                           .tmpSstLocation(theTmpSstLocation)
                                           .build();
    }

    public NativeDatabase newNativeDatabase(final String theName, final Txn theTxn, final NativeDatabaseOptions theOptions,
                                            final String theTmpSstLocation) throws IOException {
        return newNativeDatabase(theName, theTxn, theOptions, theTmpSstLocation == null ? null : Paths.get(theTmpSstLocation));
    }

    /**
     * Remove the database's data from the native store. The Java object is disposed by its owner.
     */
    public void drop(final NativeDatabase theDatabase) {
        dropDatabase(nativeAddress(), theDatabase.nativeAddress());
    }

    @Override
    protected void disposeInternal() {
        disposeManager(nativeAddress);
    }

    private static native long createDatabase(long theManagerAddress, String theName, long theTimestamp, long theOptionsAddress) throws IOException;

    private static native void dropDatabase(long theManagerAddress, long theDatabaseAddress);

    private static native void disposeManager(long theManagerAddress);
}
