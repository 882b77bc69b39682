package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

/**
 * Statistics related to the properties.
 */
public class SinglePropertyStatistics implements Persistable {
    /**
     * Number of bytes in the header.
     */
    private static final int HEADER_SIZE = Double.BYTES * 3 + Long.BYTES * 2;

    /**
     * Domain and range of the property.
     */
    private long mRange;
    private long mDomain;

    /**
     * Average in and out degree of the data objects.
     */
    private double mAvgInDegree;
    private double mAvgOutDegree;

    /**
     * Average cardinality of 1-degree of the object in the data.
     */
    private double mObjectObjectCardinality;

    /**
     * Statistics about specific chains
     */
    private ChainStatistics mChainStatistics = ChainStatistics.empty();

    /**
     * Statistics about the in degree of the specific objects.
     */
    private ApproximateLongMultiset mObjectCounts = null;

    /**
     * Sets the approximate in-degree counts of the objects.
     *
     * @param theCounts in-degree counts.
     */
    protected void setObjectCounts(ApproximateLongMultiset theCounts) {
        // null is allowed here. getObjectCount then returns 0, and write records the counts as
        // absent.
        mObjectCounts = theCounts;
    }

    /**
     * Object count of the in-degree of the particular object
     *
     * @param theObject object of interest.
     * @return in-degree of the object.
     */
    public long getObjectCount(long theObject) {
        // With no counts, every object reports 0 rather than an estimate.
        return mObjectCounts == null ? 0L : mObjectCounts.count(theObject);
    }

    /**
     * In-degree of the objects
     *
     * @return in-degree of the objects.
     */
    protected ApproximateLongMultiset getObjectCounts() {
        return mObjectCounts;
    }

    /**
     * Cardinality of objects in the indegree of the particular objects.
     *
     * @return cardinality of cardinality.
     */
    protected double getObjectObjectCardinality() {
        return mObjectObjectCardinality;
    }

    /**
     * Assigns the cardinality of the 1-degree.
     *
     * @param theObjectObjectCardinality 1-degree of the property.
     */
    protected void setObjectObjectCardinality(double theObjectObjectCardinality) {
        mObjectObjectCardinality = theObjectObjectCardinality;
    }

    /**
     * Set average in-degree of the property statistics.
     *
     * @param theAvgInDegree average in degree
     */
    protected void setAvgInDegree(double theAvgInDegree) {
        mAvgInDegree = theAvgInDegree;
    }

    /**
     * Sets the average out degree.
     *
     * @param theAvgOutDegree average out degree.
     */
    protected void setAvgOutDegree(double theAvgOutDegree) {
        mAvgOutDegree = theAvgOutDegree;
    }

    /**
     * Sets the chain statistics of the specific property.
     *
     * @param theChainStatistics chain statistics for given property.
     */
    protected void setChainStatistics(ChainStatistics theChainStatistics) {
        mChainStatistics = theChainStatistics;
    }

    /**
     * Ratio between the average out degree and the average in degree.
     *
     * @return range to domain ratio
     */
    protected double getRangeToDomainRatio() {
        // With an average in-degree of 0, double division gives Infinity, or NaN when the
        // out-degree is also 0. For example, 2.0 / 0.5 = 4.0.
        return mAvgOutDegree / mAvgInDegree;
    }

    /**
     * Average number of subjects per object
     *
     * @return average in degree.
     */
    public double getAverageInDegree() {
        return mAvgInDegree;
    }

    /**
     * Average number of objects per subject.
     *
     * @return average out degree.
     */
    public double getAverageOutDegree() {
        return mAvgOutDegree;
    }

    /**
     * Range size of the property.
     *
     * @return range size of the property.
     */
    public long getRangeSize() {
        return mRange;
    }

    /**
     * Sets the range size.
     *
     * @param theRange range size.
     */
    protected void setRangeSize(long theRange) {
        mRange = theRange;
    }

    /**
     * Domain size - how many unique subjects are there.
     *
     * @return domain size.
     */
    public long getDomainSize() {
        return mDomain;
    }

    /**
     * Sets the domain size.
     *
     * @param theDomain domain size.
     */
    protected void setDomainSize(long theDomain) {
        mDomain = theDomain;
    }

    /**
     * Provides the chain statistics for the particular property
     *
     * @return chain statistics.
     */
    public ChainStatistics getChainStatistics() {
        // Callers never receive null, even if null was set.
        return mChainStatistics != null ? mChainStatistics : ChainStatistics.empty();
    }

    /**
     * Returns the size of the chain statistics.
     *
     * @return chain statistics size.
     */
    private int chainStatisticsSize() {
        // The leading 1 counts the presence flag byte that write always emits.
        return 1 + (mChainStatistics == null ? 0 : mChainStatistics.sizeInBytes());
    }

    private int objectCountsSize() {
        // The 1 is the flag byte. Long.BYTES and the multiset's own size are added only when
        // counts are present.
        return 1 + (mObjectCounts == null ? 0 : Long.BYTES + mObjectCounts.sizeInBytes());
    }

    /**
     * Estimated size of the property in the indices.
     *
     * @return size of the property.
     */
    public long getSize() {
        // The cast truncates toward zero. For example, 10 × 2.5 = 25, but 3 × 0.3 = 0.9 gives 0.
        return (long) (mRange * mAvgInDegree);
    }

    public int sizeInBytes() {
        // HEADER_SIZE = 3 × 8 + 2 × 8 = 40 bytes, matching the fixed fields that write emits
        // first.
        return HEADER_SIZE + chainStatisticsSize() + objectCountsSize();
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // This field order must match read exactly: the in-degree, out-degree, range, domain, then
        // the object-object cardinality.
        theWriter.writeDouble(mAvgInDegree);
        theWriter.writeDouble(mAvgOutDegree);
        theWriter.writeLong(mRange);
        theWriter.writeLong(mDomain);
        theWriter.writeDouble(mObjectObjectCardinality);
        // mChainStatistics starts as empty(), so the absent branch is taken only after null has
        // been set.
        if (mChainStatistics != null) {
            // The flag 0 means present and 1 means absent. read checks for 0.
            theWriter.writeByte((byte) 0);
            mChainStatistics.write(theWriter);
        }
        else {
            theWriter.writeByte((byte) 1);
        }
        if (mObjectCounts != null) {
            theWriter.writeByte((byte) 0);
            LongSetsIO.writeApproximateMultiset(theWriter, mObjectCounts);
        }
        else {
            theWriter.writeByte((byte) 1);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mAvgInDegree = theReader.readDouble();
        mAvgOutDegree = theReader.readDouble();
        mRange = theReader.readLong();
        mDomain = theReader.readLong();
        mObjectObjectCardinality = theReader.readDouble();
        byte aChainsPresent = theReader.readByte();
        // Any non-zero flag leaves the current chain statistics untouched instead of resetting
        // them.
        if (aChainsPresent == 0) {
            mChainStatistics = new ChainStatistics();
            mChainStatistics.read(theReader);
        }
        // An absent flag likewise keeps whatever mObjectCounts already held.
        boolean aObjectsPresent = theReader.readByte() == 0;
        if (aObjectsPresent) {
            // Counts are read into a sketch created by CountMedianMinSketch::createEmpty, whatever
            // kind of multiset was written.
            mObjectCounts = LongSetsIO.readApproximateMultiset(theReader, CountMedianMinSketch::createEmpty);
        }
    }
}
