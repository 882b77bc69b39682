/*
 * Wraps an approximate multiset but first keeps added values in a plain list until a threshold is
 * reached. createSketch then builds the multiset from the factory, replays the buffered values
 * into it and drops the list. count, sizeInBytes, finish and write all force this switch first,
 * and after it forEach can no longer list individual values. The second constructor wraps an
 * existing multiset with no buffer.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * Keeps individual objects in a list until the threshold is reached, then switches to the approximate multiset.
 */
class SmallOptimizedMultiset<S extends ApproximateLongMultiset> implements ApproximateLongMultiset {
	private S mMultiset;
	private final Supplier<S> mFactory;
	private LongArrayList mObjects;
	private int mThreshold;

	SmallOptimizedMultiset(Supplier<S> theFactory, int theThreshold) {
		mFactory = theFactory;
		mThreshold = theThreshold;
		mObjects = new LongArrayList();
	}

	SmallOptimizedMultiset(S theMultiset) {
		// this constructor is used to store a single multiset
		mFactory = () -> theMultiset;
		mMultiset = theMultiset;
		mThreshold = -1;
		mObjects = null;
	}

	S getMultiset() {
		return mMultiset;
	}

	boolean isSmall() {
		return mMultiset == null;
	}

	void forEach(LongConsumer theConsumer) {
		assert mMultiset == null :
          "The approximate multiset is already created so iteration over individual objects is no longer possible";
		if (mObjects != null) {
			mObjects.forEach((com.carrotsearch.hppc.procedures.LongProcedure) theConsumer::accept);
		}
	}

	@Override
	public void add(long theObject) {
		if (mObjects != null) {
			// Example with a threshold of 3: the first three adds go into the list; the fourth
			// builds the sketch, replays the three values and then adds the new one.
			if (mObjects.size() >= mThreshold) {
				createSketch();
				mMultiset.add(theObject);
			}
			else {
				mObjects.add(theObject);
			}
		}
		else {
			mMultiset.add(theObject);
		}
	}

	@Override
	public void add(long theObject, long theMultiplicity) {
		if (mObjects != null) {
			// The multiplicity is included in the check. With a threshold of 5 and 2 buffered
			// values, a multiplicity of 3 gives 2 >= 2, so it switches; with 1 buffered value, 3
			// copies are appended, making 4.
			if (mObjects.size() >= mThreshold - theMultiplicity) {
				createSketch();
				mMultiset.add(theObject, theMultiplicity);
			}
			else {
				for (int i = 0; i < theMultiplicity; i++) {
					mObjects.add(theObject);
				}
			}
		}
		else {
			mMultiset.add(theObject, theMultiplicity);
		}
	}

	@Override
	public long count(long theObject) {
		createSketch();
		return mMultiset.count(theObject);
	}

	@Override
	public long size() {
		// In list mode each repeated value counts separately, because every copy is a list entry.
		return mMultiset != null ? mMultiset.size() : mObjects.size();
	}

	@Override
	public int sizeInBytes() {
		createSketch();
		return mMultiset.sizeInBytes();
	}

	@Override
	public void clear() {
		// Clearing keeps the current mode; once the sketch exists the object does not go back to
		// buffering.
		if (mObjects != null) {
			mObjects.clear();
		}
		if (mMultiset != null) {
			mMultiset.clear();
		}
	}

	@Override
	public void finish() {
		createSketch();
		mMultiset.finish();
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		createSketch();
		mMultiset.write(theWriter);
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		// Any buffered values are discarded and replaced by a fresh multiset from the factory;
		// with the wrapping constructor the factory returns the same instance, which is read into
		// again.
		mObjects = null;
		mMultiset = mFactory.get();
		mMultiset.read(theReader);
	}

	@SuppressWarnings("unchecked")
	private void createSketch() {
		// An existing multiset, for example one from the wrapping constructor, is kept.
		if (mMultiset == null) {
			mMultiset = mFactory.get();
		}
		if (mObjects != null) {
			// Each buffered entry is replayed as a single add, so a value appended 3 times ends
			// with a count of 3.
			mObjects.forEach((com.carrotsearch.hppc.procedures.LongProcedure) mMultiset::add);
			mObjects = null;
		}
	}

}
