package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.ObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;

/**
 * <p>
 * Fixed width serializer for solutions such that a solution of width {@code N} is always written as its multiplicity,
 * its length and {@code N} values.
 * </p>
 *
 */
public final class SolutionSerializer implements ObjectSerializer<Solution> {

	private final int mWidth;

	private final int mSize;

	public SolutionSerializer(final int theWidth) {
		mWidth = theWidth;
		// Bytes per fixed-width record: 8 for the multiplicity plus 4 for the length, then 8 per
		// value. For example, width 3 gives 12 + 24 = 36.
		mSize = 4 * (1 + 2) + (mWidth * 8); // mult (long) + len (int) + elements * long
	}

	public long size() {
		return mSize;
	}

	public boolean supportsNull() {
		return false;
	}

	@Override
	public Solution read(final LongByteBuffer theBuf) {
		// Fields are read in the order write() stores them: multiplicity, length, then that many
		// values.
		final long aMult = theBuf.readLong();
		final int aSize = theBuf.readInt();
		long[] aValues = new long[aSize];
		for (int i = 0; i < aSize; i++) {
			aValues[i] = theBuf.readLong();
		}
		Solution aSoln = Solutions.create(aValues);
		aSoln.setMultiplicity(aMult);
		return aSoln;
	}

	@Override
	public void write(final Solution theObj, final LongByteBuffer theBuf) {
		final int aSize = theObj.size();
		// This order must match read(). Every solution is expected to have the width given to the
		// constructor, or it will not fit the fixed record size.
		theBuf.writeLong(theObj.getMultiplicity());
		theBuf.writeInt(aSize);
		for (int i = 0; i < aSize; i++) {
			theBuf.writeLong(theObj.get(i));
		}
	}
}
