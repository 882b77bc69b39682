package com.drasator.starrocks.metrics;

import com.selrobex.common.base.Memory;

/**
 * The memory use of the server process as the operating system reports it, in bytes. A size the
 * system does not report is -1.
 */
public final class OSMemory {
    private final long mResidentSize;
    private final long mResidentSizePeak;
    private final long mVirtualSize;
    private final long mPageSize;
    private final long mRegionCount;
    private final long mPinnedSize;
    private final long mTotalSystemMemory;
    private final long mAvailableSystemMemory;

    public OSMemory(final long theResidentSize, final long theResidentSizePeak, final long theVirtualSize,
                    final long thePageSize, final long theRegionCount, final long thePinnedSize,
                    final long theTotalSystemMemory, final long theAvailableSystemMemory) {
        mTotalSystemMemory = theTotalSystemMemory;
        mAvailableSystemMemory = theAvailableSystemMemory;
        mResidentSize = theResidentSize;
        mResidentSizePeak = theResidentSizePeak;
        mVirtualSize = theVirtualSize;
        mPageSize = thePageSize;
        mRegionCount = theRegionCount;
        mPinnedSize = thePinnedSize;
    }

    public long getResidentSize() {
        return mResidentSize;
    }

    public long getResidentSizePeak() {
        return mResidentSizePeak;
    }

    public long getVirtualSize() {
        return mVirtualSize;
    }

    public long getPageSize() {
        return mPageSize;
    }

    /**
     * @return the number of mapped memory regions, -1 if not reported
     */
    public long getRegionCount() {
        return mRegionCount;
    }

    /**
     * @return the locked (pinned) memory, -1 if not reported
     */
    public long getPinnedSize() {
        return mPinnedSize;
    }

    /**
     * @return the physical memory of the system, -1 if not reported
     */
    public long getTotalSystemMemory() {
        return mTotalSystemMemory;
    }

    /**
     * @return the memory of the system available to new allocations without swapping, -1 if not reported
     */
    public long getAvailableSystemMemory() {
        return mAvailableSystemMemory;
    }

    /**
     * @return the sizes, one a line, in readable units
     */
    public String toFriendlyString() {
        return "Resident: " + readable(mResidentSize) + "\nResident peak: " + readable(mResidentSizePeak)
               + "\nVirtual: " + readable(mVirtualSize) + "\nPinned: " + readable(mPinnedSize)
               + "\nMapped regions: " + (mRegionCount < 0 ? "n/a" : String.valueOf(mRegionCount))
               + "\nSystem total: " + readable(mTotalSystemMemory) + "\nSystem available: " + readable(mAvailableSystemMemory);
    }

    private static String readable(final long theBytes) {
        return theBytes < 0 ? "n/a" : Memory.readable(theBytes);
    }

    @Override
    public String toString() {
        return "OSMemory{rss=" + mResidentSize + ", rssPeak=" + mResidentSizePeak + ", virtual=" + mVirtualSize
               + ", pageSize=" + mPageSize + ", regions=" + mRegionCount + ", pinned=" + mPinnedSize
               + ", systemTotal=" + mTotalSystemMemory + ", systemAvailable=" + mAvailableSystemMemory + '}';
    }
}
