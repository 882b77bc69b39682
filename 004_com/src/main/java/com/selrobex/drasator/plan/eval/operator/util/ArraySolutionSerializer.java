/*
 * Writes and reads a solution as a fixed-size record of longs: the multiplicity first, then the
 * values at positions 0 up to the width minus one. Read takes a new solution from the factory and
 * fills it in the same order that write used.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolution;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;

import java.io.IOException;

public class ArraySolutionSerializer implements FixedSizeSolutionSerializer {

	private final int mWidth;
	private final ArraySolutionFactory mFactory;
	private final int mSize;

	public ArraySolutionSerializer(final int theWidth, final ArraySolutionFactory theFactory) {
		mWidth = theWidth;
		mFactory = theFactory;

		// one long for the multiplicity plus one long per value
		mSize = 8 + mWidth * 8;
	}

	public long size() {
		return mSize;
	}

	/**
	 * The record layout has no marker for a missing solution, so null is reported as unsupported.
	 */
	public boolean supportsNull() {
		return false;
	}

	@Override
	public ArraySolution read(final ByteReader theBuf) throws IOException {
		ArraySolution aSolution = mFactory.newSolution();

		aSolution.setMultiplicity(theBuf.readLong());

		for (int i = 0; i < mWidth; i++) {
			aSolution.set(i, theBuf.readLong());
		}

		return aSolution;
	}

	@Override
	public void write(final Solution theObj, final ByteWriter theBuf) throws IOException {
		theBuf.writeLong(theObj.getMultiplicity());

		for (int i = 0; i < mWidth; i++) {
			theBuf.writeLong(theObj.get(i));
		}
	}
}
