/*
 * Holds cardinality figures for one property: range and domain sizes, average in- and out-degree,
 * object-object cardinality, optional chain statistics and an optional approximate multiset of
 * object counts. write emits the five numeric fields in a fixed order, followed by two optional
 * sections that each start with a marker byte, and read consumes them in the same order.
 * sizeInBytes follows that layout: a fixed header plus, for each optional section, one marker byte
 * and its payload. The chain marker byte is used as an index into CHAIN_OBJECT_CREATORS to choose
 * which object read fills.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Statistics for a single property
 *
 */
public class SinglePropertyStatistics implements Persistable {
	/**
	 * Indexed by the chain marker byte: 0 creates a new PrecomputedChainStatistics, 1 uses
	 * PrecomputedChainStatistics.empty(), and 2 uses ChainStatistics.UNAVAILABLE.
	 */
	private static final Supplier<ChainStatistics>[] CHAIN_OBJECT_CREATORS = new Supplier[3];

	/**
	 * 2 × 8 + 3 × 8 = 40 bytes, the five 8-byte numbers that write puts before the marker bytes.
	 */
	private static final int HEADER_SIZE = 2 * Doubles.BYTES + 3 * Longs.BYTES;

	static {
		CHAIN_OBJECT_CREATORS[0] = PrecomputedChainStatistics::new;
		CHAIN_OBJECT_CREATORS[1] = PrecomputedChainStatistics::empty;
		CHAIN_OBJECT_CREATORS[2] = () -> ChainStatistics.UNAVAILABLE;
	}

	private long mRange;
	/**
	 * Number of distinct subjects property has
	 */
	private long mDomain;

	private double mAvgInDegree;

	/**
	 * Average number of object per each subject
	 */
	private double mAvgOutDegree;

	private double mObjectObjectCardinality;

	private ChainStatistics mChainStatistics = null;

	private ApproximateLongMultiset mObjectCounts = null;

	public SinglePropertyStatistics() {
	}

	public SinglePropertyStatistics(ChainStatistics theChainStatistics) {
		this.mChainStatistics = theChainStatistics;
	}

	public SinglePropertyStatistics(long theRange, long theDomain, double theAvgInDegree, double theAvgOutDegree, double theObjectObjectCardinality, ChainStatistics theChainStatistics, ApproximateLongMultiset theObjectCounts) {

		this.mRange = theRange;
		this.mDomain = theDomain;
		this.mAvgInDegree = theAvgInDegree;
		this.mAvgOutDegree = theAvgOutDegree;
		this.mObjectObjectCardinality = theObjectObjectCardinality;
		this.mChainStatistics = theChainStatistics;
		this.mObjectCounts = theObjectCounts;
	}

	protected void setObjectCounts(ApproximateLongMultiset theCounts) {
		mObjectCounts = theCounts;
	}

	public long getObjectCount(long theObject) {
		// With no multiset present the count is 0.
		return mObjectCounts == null ? 0 : mObjectCounts.count(theObject);
	}

	protected ApproximateLongMultiset getObjectCounts() {
		return mObjectCounts;
	}

	protected double getObjectObjectCardinality() {
		return mObjectObjectCardinality;
	}

	protected void setObjectObjectCardinality(double theObjectObjectCardinality) {
		mObjectObjectCardinality = theObjectObjectCardinality;
	}

	protected void setAvgInDegree(double theAvgInDegree) {
		mAvgInDegree = theAvgInDegree;
	}

	protected void setAvgOutDegree(double theAvgOutDegree) {
		mAvgOutDegree = theAvgOutDegree;
	}

	protected void setChainStatistics(ChainStatistics theChainStatistics) {
		mChainStatistics = theChainStatistics;
	}

	/**
	 * These are double values, so an average in-degree of 0 gives Infinity or NaN instead of
	 * throwing an exception.
	 */
	protected double getRangeToDomainRatio() {
		return mAvgOutDegree / mAvgInDegree;
	}

	public double getAverageInDegree() {
		return mAvgInDegree;
	}

	public double getAverageOutDegree() {
		return mAvgOutDegree;
	}

	public long getRangeSize() {
		return mRange;
	}

	protected void setRangeSize(long theRange) {
		mRange = theRange;
	}

	public long getDomainSize() {
		return mDomain;
	}

	protected void setDomainSize(long theDomain) {
		mDomain = theDomain;
	}

	public ChainStatistics getChainStatistics() {
		// Missing chain statistics are reported as the empty precomputed statistics, never as
		// null.
		return mChainStatistics != null ? mChainStatistics : PrecomputedChainStatistics.empty();
	}

	private int chainStatisticsSize() {
		// The 1 is the marker byte, which is written even when there are no chain statistics.
		return 1 + (mChainStatistics == null ? 0 : mChainStatistics.sizeInBytes());
	}

	private int objectCountsSize() {
		// The 1 is the presence byte; when a multiset is present, one long and the multiset's own
		// size are added to it.
		return 1 + (mObjectCounts == null ? 0 : Longs.BYTES + mObjectCounts.sizeInBytes());
	}

	public long getSize() {
		// The product is cast to long, which truncates it; for example, a range of 10 and an
		// in-degree of 2.5 give 25.
		return (long) (mRange * mAvgInDegree);
	}

	public int sizeInBytes() {
		return HEADER_SIZE +
			   chainStatisticsSize() +
			   objectCountsSize();
	}

	@Override
	public String toString() {
		return String.format("Domain: %d, Range: %d, avg in-degree: %.2f, avg out-degree: %.2f", mDomain, mRange, mAvgInDegree, mAvgOutDegree);
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		theWriter.writeDouble(mAvgInDegree);
		theWriter.writeDouble(mAvgOutDegree);
		theWriter.writeLong(mRange);
		theWriter.writeLong(mDomain);
		theWriter.writeDouble(mObjectObjectCardinality);
		if (mChainStatistics != null) {
			// read uses the marker byte written here to choose the object it creates from
			// CHAIN_OBJECT_CREATORS.
			theWriter.writeByte(mChainStatistics.getMarker());
			mChainStatistics.write(theWriter);
		}
		else {
			// Null chain statistics are written as marker 1 with no payload; on reading, that
			// marker selects PrecomputedChainStatistics.empty(), and its read is then called.
			theWriter.writeByte((byte) 1);
		}
		if (mObjectCounts != null) {
			// For the object counts, 0 means present and 1 means absent.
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
		byte aMarker = theReader.readByte();
		if (aMarker < CHAIN_OBJECT_CREATORS.length) {
			mChainStatistics = CHAIN_OBJECT_CREATORS[aMarker].get();
			mChainStatistics.read(theReader);
		} else{
			// The assertion only fires when assertions are enabled; otherwise an unknown marker
			// falls back to empty chain statistics.
			assert false:"Invalid byte marker: " + aMarker;
			mChainStatistics = PrecomputedChainStatistics.empty();
		}
		if (theReader.readByte() == 0) {
			mObjectCounts = LongSetsIO.readApproximateMultiset(theReader, CountMedianMinSketch::createEmpty);
		}
		else {
			// Absent counts become a dummy multiset rather than null, so after a read
			// getObjectCount asks the dummy instead of returning the null fallback of 0.
			mObjectCounts = ApproximateLongMultiset.dummy();
		}
	}
}
