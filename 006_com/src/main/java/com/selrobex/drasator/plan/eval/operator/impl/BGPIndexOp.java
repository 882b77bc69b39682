package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.BGPIndexOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.optimizer.NormalizedPlanNode;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Replays the solutions cached under a signature, renaming normalized variable slots back to the
 * original variables of this query.
 */
final class BGPIndexOp extends AbstractOperator implements BGPIndexOperator {

	/**
	 * The canonical representation of the BGP
	 */
	private final NormalizedPlanNode mPlanNode;
	/**
	 * Mapping from normalized vars to original vars
	 */
	private final Map<Integer, Integer> mVarMapping;
	/**
	 * The cached solutions iterator
	 */
	private Iteration<Solution, Exception> mSolutionIterator;
	/**
	 * The cache that holds the cached solutions
	 */
	private final BGPIndexCache mBGPIndexCache;
	/**
	 * The BGP to index lookup
	 */
	private final Signature mSignature;
	/**
	 * The variable set
	 */
	private final Set<Integer> mVars;
	/**
	 * The result Solution
	 */
	private final Solution mSolution;

	BGPIndexOp(final Solution theSolution, final BGPIndexCache theBGPIndexCache, final Signature theSignature, final NormalizedPlanNode theNormalizedPlanNode) {
		super(null, SortType.UNSORTED);
		// The solution
		mSolution = theSolution;
		// The cache to use
		mBGPIndexCache = theBGPIndexCache;
		// The plananode that has been normalized
		mPlanNode = theNormalizedPlanNode;
    // The normalized mapping
		mVarMapping = mPlanNode.getNormalizedToOriginalMapping();
		// The cache signature
		mSignature = theSignature;
		// The set of vars carried over from the normalization mapping
		mVars = Sets.newHashSet(mVarMapping.values());
	}

	@Override
	public String toString() {
		return "BGPIndexOp(" + mPlanNode + ")";
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
    theVisitor.visit(this);
	}

	@Override
	public Collection<Integer> getVars() {
		return mVars;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		try {
	    // If we don't have a soliution iterator
	    if (mSolutionIterator == null) {
	    	// Look up the cached solutions
	    	mSolutionIterator = mBGPIndexCache.get(mSignature).iteration();
	    }
	    // If the soliution iterator has next
			if (mSolutionIterator.hasNext()) {
				// Get the next cached solution
				Solution aBGPIndexSolution = mSolutionIterator.next();
				// Slot i of a cached solution is normalized variable i. For example, with mapping
				// {0->5, 1->2}, cached values [a, b] set variable 5 to a and variable 2 to b.
				for (int index=0; index < aBGPIndexSolution.size(); index++) {
					// Get the value at this index
					long theValue = aBGPIndexSolution.get(index);
					// Set the result solution at the relavant index using index mapping
					mSolution.set(mVarMapping.get(index), theValue);
				}
				// Set the multiplicity
				mSolution.setMultiplicity(aBGPIndexSolution.getMultiplicity());
			  // return the result solution
				return mSolution;
			}
			// mSolutionIterator has no more data
			return endOfData();
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}
	}
}
