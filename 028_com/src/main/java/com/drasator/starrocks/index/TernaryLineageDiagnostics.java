package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * Diagnostics of the version lineage kept in a native ternary index: how many of the stored entries (the raw dump,
 * every version) are visible at a given transaction. A high share of entries not visible means versions wait for a
 * vacuum.
 */
public final class TernaryLineageDiagnostics {

    private final long mSampled;

    private final long mVisible;

    private final long mEstimatedEntries;

    private TernaryLineageDiagnostics(final long theSampled, final long theVisible, final long theEstimatedEntries) {
        mSampled = theSampled;
        mVisible = theVisible;
        mEstimatedEntries = theEstimatedEntries;
    }

    /**
     * Reads up to the sample size of the index's stored entries, in index order, and checks which are visible at the
     * transaction.
     */
    public static TernaryLineageDiagnostics compute(final Txn theTxn, final NativeTernaryIndex theIndex, final int theSampleSize)
            throws IOException {
        if (theSampleSize < 1) {
            throw new IllegalArgumentException("The sample size must be positive: " + theSampleSize);
        }
        long aSampled = 0;
        long aVisible = 0;
        try (NativeReaderOptions aOptions = new NativeReaderOptions().setUseCache(false);
             NativeTernaryIndexDumpReader aDump = theIndex.databaseDump(aOptions)) {
            while (aSampled < theSampleSize && aDump.hasNext()) {
                final Quad aQuad = aDump.next();
                aSampled++;
                if (theIndex.contains(aQuad, theTxn)) {
                    aVisible++;
                }
            }
        }
        return new TernaryLineageDiagnostics(aSampled, aVisible, theIndex.estimatedSize());
    }

    /**
     * @return the number of stored entries read
     */
    public long getSampled() {
        return mSampled;
    }

    /**
     * @return the number of the entries read that are visible at the transaction
     */
    public long getVisible() {
        return mVisible;
    }

    /**
     * @return the share of the entries read that are not visible at the transaction (0 with no entries)
     */
    public double getInvisibleRatio() {
        return mSampled == 0 ? 0d : (double) (mSampled - mVisible) / mSampled;
    }

    /**
     * @return the index's own estimate of its number of stored entries
     */
    public long getEstimatedEntries() {
        return mEstimatedEntries;
    }

    @Override
    public String toString() {
        return String.format("TernaryLineageDiagnostics{sampled=%d, visible=%d, invisible ratio=%.3f, estimated entries=%d}",
                             mSampled, mVisible, getInvisibleRatio(), mEstimatedEntries);
    }
}
