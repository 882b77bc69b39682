/*
 * Replays the solutions of a MaterialisationOp under renamed variables. The first computeNext asks
 * the source for its solutions. Each solution is then copied into a single reused solution, with
 * mapped variables moved to their target slots. Reset drops the iteration, so the next call asks
 * the source again.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntHashMap;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ReuseSolutionsOp extends AbstractOperator {

	private Iterator<Solution> mSolnIteration = null;
	private final MaterialisationOp mSource;
	/**
	 * Keys are source variable indexes and values are the indexes they are moved to.
	 */
	private final IntIntHashMap mVarMap;
	private Solution mSolution = null;

	ReuseSolutionsOp(final ExecutionContext theIndex, final MaterialisationOp theSource, final Map<Integer, Integer> theVarMap) {
		super(theIndex, theSource.getSortType());
		mVarMap = new IntIntHashMap(theVarMap.size());
		mSource = theSource;
		// The output solution is created over the map's source variables.
		mSolution = theIndex.getSolutionFactory().variables(theVarMap.keySet()).newSolution();
		for (final Map.Entry<Integer, Integer> aEntry : theVarMap.entrySet()) {
			mVarMap.put(aEntry.getKey(), aEntry.getValue());
		}
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
	}

	@Override
	public Set<Integer> getVars() {
		return Collections.emptySet();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		final Solution aSoln;
		if (mSolnIteration == null) {
			mSolnIteration = mSource.getSolutions();
		}

		if (mSolnIteration.hasNext()) {
			aSoln = remap(mSolnIteration.next());
		}
		else {
			aSoln = endOfData();
		}
		return aSoln;
	}

	/**
	 * First copies every slot except the mapped ones, which are cleared to 0. Then it writes each
	 * mapped slot's value into its target slot. Example: with map {1→3} and input (a, b, c, d),
	 * the output becomes (a, 0, c, b).
	 */
	protected Solution remap(Solution theSoln) {
		for (int i = 0; i < theSoln.size(); i++) {
			if (mVarMap.containsKey(i)) {
				mSolution.set(i, 0L);
			}
			else {
				mSolution.set(i, theSoln.get(i));
			}
		}
		for (int i = 0; i < theSoln.size(); i++) {
			if (mVarMap.containsKey(i)) {
				mSolution.set(mVarMap.get(i), theSoln.get(i));
			}
		}

		return mSolution;
	}

	@Override
	protected void performReset() throws OperatorException {
		// The next computeNext fetches a fresh iteration from the source.
		mSolnIteration = null;
	}

	@Override
	public String toString() {
		return "ReuseSolutionsOp(" + mSource.hashCode() + ")";
	}

}
