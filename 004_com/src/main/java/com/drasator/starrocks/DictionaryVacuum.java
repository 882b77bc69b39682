/*
 * Wraps a native dictionary-vacuum handle created for a native database and transaction. The
 * constructor gets the handle from a static native factory and hands it to the thread-safe base
 * class. The public methods then pass that address to the matching static native calls, along with
 * caller-supplied start and end bounds, a DictionaryReport and a NativeDictionaryListener. close()
 * goes through the inherited dispose(), and disposeInternal passes the address to the native
 * release call, so an instance fits try-with-resources.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.index.NativeDatabase;

public class DictionaryVacuum extends ThreadSafeNativeObject implements AutoCloseable {

    /**
     * Holds two counters for a vacuum run and is handed to the native vacuum calls. Its only
     * setter is package-private, so callers outside the package can read the counters but not
     * change them.
     */
    public static class DictionaryReport {

        private long mTotalRecordsCount;
        private long mVacuumedRecordsCount;

        public long getTotalRecordsCount() {
            return mTotalRecordsCount;
        }

        public long getVacuumedRecordsCount() {
            return mVacuumedRecordsCount;
        }

        void setStatusReport(long theTotalRecordsCount, long theVacuumedRecordsCount) {
            this.mTotalRecordsCount = theTotalRecordsCount;
            this.mVacuumedRecordsCount = theVacuumedRecordsCount;
        }
    }

    public DictionaryVacuum(final NativeDatabase theNativeDatabase,
                            long theTxn,
                            boolean theIsDictCompressNamespaces,
                            int theNameSpaceCompressedUriValueTypeId) {
        // The native handle must exist before the base constructor runs, so it is built inside the
        // super call from the database's raw address and the given transaction and namespace
        // settings.
        super(createDictionaryVacuum(theNativeDatabase.nativeAddress, theTxn, theIsDictCompressNamespaces, theNameSpaceCompressedUriValueTypeId));
    }

    public void vacuumDictionaryChunk(DictionaryReport theVacuumingStat,
                                      NativeDictionaryListener theListener,
                                      long theStart,
                                      long theEnd) {
        doVacuumDictionaryChunk(this.nativeAddress, theStart, theEnd, theVacuumingStat, theListener);
    }

    public void vacuumAllDictionary(DictionaryReport theVacuumingStat,
                                    NativeDictionaryListener theListener) {
        doVacuumAllDictionary(this.nativeAddress, theVacuumingStat, theListener);
    }

    /**
     * Returned as a long, the same type as the start and end bounds taken by
     * vacuumDictionaryChunk.
     */
    public long fistDictionaryValue() {
        return getFistDictionaryValue(nativeAddress);
    }

    public long lastDictionaryValue() {
        return getLastDictionaryValue(nativeAddress);
    }

    @Override
    protected void disposeInternal() {
        disposeDictionaryVacuum(nativeAddress);
    }

    @Override
    public void close() {
        dispose();
    }

    private static native long getFistDictionaryValue(long theVacuumAddress);

    private static native long getLastDictionaryValue(long theVacuumAddress);

    private static native void disposeDictionaryVacuum(long theVacuumAddress);

    private static native void doVacuumDictionaryChunk(long theVacuumAddress,
                                                       long theStart,
                                                       long theEnd,
                                                       DictionaryReport theVacuumingStat,
                                                       NativeDictionaryListener theListener);

    private static native void doVacuumAllDictionary(long theVacuumAddress,
                                                     DictionaryReport theVacuumingStat,
                                                     NativeDictionaryListener theListener);

    private static native long createDictionaryVacuum(long theNativeDatabaseAddress,
                                                      long theTxn,
                                                      boolean theIsDictCompressNamespaces,
                                                      int theNameSpaceCompressedUriValueTypeId);
}
