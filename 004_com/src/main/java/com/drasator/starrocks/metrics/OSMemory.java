package com.drasator.starrocks.metrics;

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

    public OSMemory(final long theResidentSize, final long theResidentSizePeak, final long theVirtualSize,
                    final long thePageSize, final long theRegionCount, final long thePinnedSize) {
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

    @Override
    public String toString() {
        return "OSMemory{rss=" + mResidentSize + ", rssPeak=" + mResidentSizePeak + ", virtual=" + mVirtualSize
               + ", pageSize=" + mPageSize + ", regions=" + mRegionCount + ", pinned=" + mPinnedSize + '}';
    }
}
