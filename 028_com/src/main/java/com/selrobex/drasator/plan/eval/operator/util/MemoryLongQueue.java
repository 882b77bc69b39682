/*
 * Keeps longs first in, first out in a ring buffer that doubles when full; mHead marks the oldest
 * element and mSize the count, so element i sits at (mHead + i) modulo the array length.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A {@link LongFIFOQueue} on the heap: a growing ring buffer of primitive longs.
 */
public final class MemoryLongQueue implements LongFIFOQueue {

	private static final int INITIAL_CAPACITY = 16;

	private long[] mValues = new long[INITIAL_CAPACITY];

	/**
	 * Position of the first element
	 */
	private int mHead = 0;

	private int mSize = 0;

	@Override
	public void add(final long theValue) {
		if (mSize == mValues.length) {
			grow();
		}
		mValues[(mHead + mSize) % mValues.length] = theValue;
		mSize++;
	}

	/**
	 * Unrolls the ring into the new array in order: with capacity 16, head 14 and size 16,
	 * elements 14..15 go to 0..1 and 0..13 go to 2..15, then the head resets to 0.
	 */
	private void grow() {
		final long[] aValues = new long[mValues.length * 2];
		final int aFirstPart = Math.min(mSize, mValues.length - mHead);
		System.arraycopy(mValues, mHead, aValues, 0, aFirstPart);
		System.arraycopy(mValues, 0, aValues, aFirstPart, mSize - aFirstPart);
		mValues = aValues;
		mHead = 0;
	}

	/**
	 * Removes and returns the first element.
	 *
	 * @throws NoSuchElementException if the queue is empty
	 */
	@Override
	public long poll() {
		if (mSize == 0) {
			throw new NoSuchElementException();
		}
		final long aValue = mValues[mHead];
		mHead = (mHead + 1) % mValues.length;
		mSize--;
		return aValue;
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public void close() {
		clear();
	}

	@Override
	public void clear() {
		mHead = 0;
		mSize = 0;
		// Shrinks a grown buffer back so that a cleared or closed queue does not keep its peak
		// memory.
		if (mValues.length > INITIAL_CAPACITY) {
			mValues = new long[INITIAL_CAPACITY];
		}
	}

	@Override
	public String toString() {
		final long[] aValues = new long[mSize];
		for (int i = 0; i < mSize; i++) {
			aValues[i] = mValues[(mHead + i) % mValues.length];
		}
		return Arrays.toString(aValues);
	}
}
