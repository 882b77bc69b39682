/*
 * Replays a MaterialisationOp's solutions under different variable ids. On the first read it
 * fetches the source solutions and copies each into one reused ArraySolution, then moves its
 * mapped variables. For a map entry 2→5 and a source row with variable 2 = 42, the returned row
 * has 5 = 42 and 2 = 0.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Map;

/**
 * <p>Replays the solutions of a materialisation, remapping their variables.</p>
 */
class ReuseSolutionsOp extends AbstractOperator {

    /**
     * Fetched lazily, so the source is asked for its solutions only once this operator is first
     * read.
     */
    private Iteration<Solution, OperatorException> mSolnIteration = null;

    private final MaterialisationOp mSource;

	private final IntIntOpenHashMap mVarMap;

	/**
	 * One buffer serves every row, so a caller holding a returned solution sees it overwritten by
	 * the next call.
	 */
	private ArraySolution solution = null;

    ReuseSolutionsOp(ExecutionContext theIndex, MaterialisationOp theSource, Map<Integer, Integer> theVarMap) {
        super(theIndex, theSource.getSortType());
        mVarMap = new IntIntOpenHashMap(theVarMap.size());
        mSource = theSource;
        for(Map.Entry<Integer, Integer> aEntry : theVarMap.entrySet()) {
            mVarMap.put(aEntry.getKey(), aEntry.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(OperatorVisitor theVisitor) {
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if(mSolnIteration == null) {
            mSolnIteration = mSource.getSolutions();
        }
        Solution aSoln = mSolnIteration.hasNext() ? remap(mSolnIteration.next()) : endOfData();
        return aSoln;
    }

	/**
	 * Clear out any variable instances, and set any values which should have been
	 * set.
	 */
	protected Solution remap(Solution theSoln) {

        if (solution == null) {
            solution = new ArraySolution(theSoln.size());
        }

        solution.set(theSoln);

		// mVarMap: (toClear, toReset)
		for (int i = 0; i < mVarMap.keys.length; i++) {
			// Open-addressing slots that hold no entry are skipped.
			if (!mVarMap.allocated[i]) {
				continue;
			}

            // The value is read from theSoln rather than from the buffer, so a variable zeroed by
            // an earlier entry still yields its original value here.
            solution.set(mVarMap.values[i], theSoln.get(mVarMap.keys[i]));
			solution.set(mVarMap.keys[i], 0L);
		}

		return solution;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ReuseSolutionsOp(" + mSource.hashCode() + ")";
    }
}
