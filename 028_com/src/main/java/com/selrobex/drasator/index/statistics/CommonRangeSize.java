package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.memory.util.Utilities;

/**
 * A class for keeping track of pairs of predicates and their common range sizes
 *
 * Predicate pairs here look like this P1 * P2 where * is O, S, or C
 *
 */
public class CommonRangeSize {

	/**
	 * Running sum of all per-predicate counts added below.
	 */
	private long mCardinality = 0;
	private LongMultiset mRightPropertyCounts;

	public CommonRangeSize() {
		mRightPropertyCounts = new HPPCLongMultiset(new LongLongScatterMap());
	}

	/**
	 * Set the range size for a predicate combination
	 *
	 * @param thePredicate the right predicate in the pattern `?s :p ?o . ?s :predicate ?o
	 * @param theCount the number of subjects (when *=O)
	 */
	public void setRangeSize(long thePredicate, long theCount) {
		// Adds to any existing count rather than replacing it: calls with 3 and then 4 leave 7.
		mRightPropertyCounts.add(thePredicate, theCount);
		mCardinality += theCount;
	}

	public long getRangeSize(long thePredicate) {
		return mRightPropertyCounts.count(thePredicate);
	}

	public void incrementRangeSize(long thePredicate) {
		mCardinality += 1;
		mRightPropertyCounts.add(thePredicate, 1);
	}

	public long getCardinality() {
		return mCardinality;
	}

	public void forEach(LongLongProcedure theConsumer) {
		mRightPropertyCounts.forEach(theConsumer);
	}

	public int size() {
		return mRightPropertyCounts.size();
	}

	/**
	 * Passes the multiset reference, not a copy, so source and target share counts afterwards.
	 */
	public void copyTo(CommonRangeSize theTarget) {
		theTarget.mCardinality = mCardinality;
		theTarget.mRightPropertyCounts = mRightPropertyCounts;
	}

	public void reset() {
		mCardinality = 0;
		mRightPropertyCounts.clear();
	}

	public int itemsSizeInBytes() {
		return Utilities.multiplyIntPowerOfTwoAsInt(mRightPropertyCounts.size(),4);
	}

	static CommonRangeSize create() {
		return new CommonRangeSize();
	}

	public static CommonRangeSize empty() {
		// Mutators are no-ops, so cardinality and size stay 0, and copyTo leaves the target
		// untouched.
		return new CommonRangeSize() {
			@Override
			public long getRangeSize(long thePredicate) {
				return 0;
			}

			@Override
			public void setRangeSize(long thePredicate, long theCount) {

			}

			@Override
			public void incrementRangeSize(long thePredicate) {

			}

			@Override
			public void forEach(LongLongProcedure theConsumer) {

			}

			@Override
			public void copyTo(CommonRangeSize theTarget) {

			}

			@Override
			public void reset() {

			}

			@Override
			public int itemsSizeInBytes() {
				return 0;
			}
		};
	}
}
