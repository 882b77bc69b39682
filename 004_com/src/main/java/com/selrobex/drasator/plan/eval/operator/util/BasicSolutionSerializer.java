/*
 * Writes and reads a solution as a fixed-size record of longs: its multiplicity, then the value of
 * each chosen variable in the order of the variable array. Read takes a new solution from the
 * factory and sets each value back at its variable index, so the variables need not be contiguous
 * positions.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.io.IOException;
import java.util.Set;

public class BasicSolutionSerializer implements FixedSizeSolutionSerializer {

	private final int[] mVars;
	private final SolutionFactory<?> mFactory;
	private final int mSize;

	public BasicSolutionSerializer(final Set<Integer> theVars, final SolutionFactory<?> theFactory) {
		mFactory = theFactory;
		mVars = new int[theVars.size()];
		int i = 0;
		// The array order follows the set's iteration order, and write and read must use the same
		// order to stay in step.
		for (final int theVar : theVars) {
			mVars[i++] = theVar;
		}

		// one long for the multiplicity plus one long per variable
		mSize = 8 + mVars.length * 8;
	}

	public BasicSolutionSerializer(final int[] theVars, final SolutionFactory<?> theFactory) {
		mFactory = theFactory;
		// The given array is stored as is, so later changes to it change the record layout.
		mVars = theVars;
		mSize = 8 + mVars.length * 8;
	}

	public long size() {
		return mSize;
	}

	public boolean supportsNull() {
		return false;
	}

	@Override
	public Solution read(final ByteReader theBuf) throws IOException {
		Solution aSolution = mFactory.newSolution();

		aSolution.setMultiplicity(theBuf.readLong());

		for (final int theVar : mVars) {
			aSolution.set(theVar, theBuf.readLong());
		}

		return aSolution;
	}

	@Override
	public void write(final Solution theObj, final ByteWriter theBuf) throws IOException {
		theBuf.writeLong(theObj.getMultiplicity());

		for (final int theVar : mVars) {
			theBuf.writeLong(theObj.get(theVar));
		}
	}
}
