/*
 * Operator that replays solutions stored in a BGP index cache under a signature, translating them
 * back to the plan's own variable ids. The first computeNext after construction or reset fetches
 * the cache entry and opens its iteration. Each further call copies one cached solution into the
 * single shared Solution, mapping every normalized position through the plan node's
 * normalized-to-original map. It also copies the solution's multiplicity.
 */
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

final class BGPIndexOp extends AbstractOperator implements BGPIndexOperator {
	private Iteration<Solution, Exception> mSolutionIterator;

	private final Set<Integer> mVars;

	/**
	 * The same object is returned for every result and overwritten by the next computeNext call,
	 * so a caller keeping values across calls needs its own copy.
	 */
	private final Solution mSolution;

	private final NormalizedPlanNode mPlanNode;

	private final BGPIndexCache mBGPIndexCache;

	private final Signature mSignature;

	/**
	 * Keys are positions within a cached solution; values are the plan's original variable ids.
	 */
	private final Map<Integer, Integer> mVarMapping;

	BGPIndexOp(final Solution theSolution, final BGPIndexCache theBGPIndexCache, Signature theSignature, NormalizedPlanNode theNormalizedPlanNode) {
		super(null, SortType.UNSORTED);
		mSolution = theSolution;
		mBGPIndexCache = theBGPIndexCache;
		mPlanNode = theNormalizedPlanNode;
		mVarMapping = mPlanNode.getNormalizedToOriginalMapping();
		mSignature = theSignature;
		// The output variables are the original ids, that is, the mapping's values.
		mVars = Sets.newHashSet(mVarMapping.values());
	}

	public String toString() {
		return "BGPIndexOp(" + mPlanNode + ")";
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Collection<Integer> getVars() {
		return mVars;
	}
	
	@Override
	protected Solution computeNext() throws OperatorException {
		try {
			if (mSolutionIterator == null) {
				// A missing entry makes get return null, and the resulting exception is wrapped by
				// the catch below.
				mSolutionIterator = mBGPIndexCache.get(mSignature).iteration();
			}
			if (mSolutionIterator.hasNext()) {
				Solution aBGPIndexSolution = mSolutionIterator.next();
				// map the variables
				for (int index = 0; index < aBGPIndexSolution.size(); index++) {
					long theValue = aBGPIndexSolution.get(index);
					// Example: with mapping {0->5, 1->2}, the cached value at position 0 goes to
					// variable 5 and the value at position 1 goes to variable 2.
					mSolution.set(mVarMapping.get(index), theValue);
				}
				mSolution.setMultiplicity(aBGPIndexSolution.getMultiplicity());
				return mSolution;
			}
			return endOfData();
		}
		catch (Exception e) {
			// Any failure while reading the cached iteration, which is declared to throw
			// Exception, becomes an OperatorException.
			throw new OperatorException(e);
		}
	}

	@Override
	protected void performReset() throws OperatorException {
		// The next computeNext reopens the iteration from the cache and starts again from its
		// first solution.
		mSolutionIterator = null;
	}
}
