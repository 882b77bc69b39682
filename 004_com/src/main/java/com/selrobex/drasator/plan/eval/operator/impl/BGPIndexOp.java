/*
 * Streams the solutions cached under one signature and rewrites each from normalized variable
 * positions to the query's original variables. The cache iterator is opened lazily on the first
 * computeNext and released by performReset, after which the next call reopens it. Every row is
 * written into the one Solution given to the constructor, so each result is the same object and is
 * overwritten by the following call.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.BGPIndexOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.optimizer.NormalizedPlanNode;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class BGPIndexOp extends AbstractOperator implements BGPIndexOperator {
    private Iterator<Solution> mSolutionIterator;

    private final Solution mSolution;
    private final NormalizedPlanNode mPlanNode;
    private final BGPIndexCache mBGPIndexCache;
    private final Signature mSignature;
    private final Map<Integer, Integer> mVarMapping;
    private final Set<Integer> mVars;

    BGPIndexOp(Solution theSolution, BGPIndexCache theBGPIndexCache, Signature theSignature, NormalizedPlanNode theNormalizedPlanNode) {
        super(null, SortType.UNSORTED);
        mSolution = theSolution;
        mBGPIndexCache = theBGPIndexCache;
        mPlanNode = theNormalizedPlanNode;
        mVarMapping = mPlanNode.getNormalizedToOriginalMapping();
        mSignature = theSignature;
        // The variables are the original ids named by the mapping; getBoundVars reports this same
        // set.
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
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            if (mSolutionIterator == null) {
                mSolutionIterator = mBGPIndexCache.get(mSignature).iterator();
            }
            if (mSolutionIterator.hasNext()) {
                Solution aBGPIndexSolution = mSolutionIterator.next();

                // map normalized variable positions back to the original variables
                for (int index = 0; index < aBGPIndexSolution.size(); index++) {
                    long theValue = aBGPIndexSolution.get(index);
                    mSolution.set(mVarMapping.get(index), theValue);
                }
                // Multiplicity is copied as well, so duplicate counts held in the cache carry
                // through the remapping.
                mSolution.setMultiplicity(aBGPIndexSolution.getMultiplicity());

                return mSolution;
            }
            return endOfData();
        } catch (Exception e) {
            throw new OperatorException(e);
        }
    }

    protected void performReset() throws OperatorException {
        // Only an AutoCloseable iterator has anything to close; clearing the field makes the next
        // computeNext fetch a fresh iterator from the cache.
        if (mSolutionIterator instanceof AutoCloseable) {
            CloseableIterator.closeQuietly((AutoCloseable) mSolutionIterator);
        }
        mSolutionIterator = null;
    }
}
