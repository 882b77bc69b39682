package com.drasator.starrocks;

/**
 * A column family of the native key-value store: its handle and the address of the store that owns
 * it. The handle belongs to its database and is released with it.
 */
public abstract class NativeColumnFamily extends ThreadSafeNativeObject {
    /**
     * The address of the native store that holds the column family.
     */
    protected final long rocksDbAddress;

    protected NativeColumnFamily(final long theNativeAddress, final long theRocksDbAddress) {
        super(theNativeAddress);
        rocksDbAddress = theRocksDbAddress;
    }

    /**
     * @return the address of the native store that holds the column family
     */
    public long dbAddress() {
        return rocksDbAddress;
    }

    /**
     * @return the name of the column family in the native store
     */
    public String getName() {
        return getName(nativeAddress());
    }

    /**
     * The handle is owned by the database, which releases it when it is disposed.
     */
    @Override
    protected void disposeInternal() {
        // released by the owning database
    }

    private static native String getName(long theColumnFamilyAddress);
}
