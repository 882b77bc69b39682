/*
 * Operator that emits no solutions of its own: on its first computeNext it stores the child
 * operator's output in the BGP index cache under its signature, unless an entry for that signature
 * already exists, and then ends. Visiting and variable lookup are passed to the child. Equality
 * and hashing depend only on the cache and signature, so operators that would fill the same entry
 * compare equal.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.index.Signature;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Set;

/**
 *
 * This operator does not "work" -- all it does it store a BGP indexes for queries as they go by.
 *
 */
final class BGPIndexCachingOp
        extends AbstractOperator {
    private final Operator              mSolutions;
    private final BGPIndexCache         mBGPIndexCache;
    private final Signature             mSignature;
    private final int                   mLength;
    private final int                   mSortKey;

    BGPIndexCachingOp(final BGPIndexCache theBGPIndexCache,
                      final Signature theSignature,
                      final Operator theSolutions,
                      final int theSolutionLength, final int theSortKey) {
        // The operator's sort order is taken from the same sort key that is later handed to the
        // cache.
        super(null, SortType.by(theSortKey));

        mSolutions = theSolutions;
        mBGPIndexCache = theBGPIndexCache;
        mSignature = theSignature;
        mLength = theSolutionLength;
        mSortKey = theSortKey;
    }
    /**
     * {@inheritDoc}
     */
    public void accept(OperatorVisitor theVisitor) {
        // The visitor goes straight to the child, so this operator is not itself visited.
        mSolutions.accept(theVisitor);
    }

    @Override
    protected Solution computeNext()
            throws OperatorException {
        // When the signature is already cached the child is not consumed and the existing entry is
        // kept.
        if (mBGPIndexCache.get(mSignature) == null) {
            try {
                mBGPIndexCache.add(mSignature, mSolutions, mLength, mSortKey);
            }
            catch (IOException | IndexException e) {
                // Checked I/O and index failures are wrapped so callers only deal with
                // OperatorException.
                throw new OperatorException(e);
            }
        }
        // Whether or not anything was cached, no solutions are produced.
        return endOfData();
    }

    /**
     * {@inheritDoc}
     */
    public Set<Integer> getVars() {
        return mSolutions.getVars();
    }

    @Override
    protected void performReset()
            throws OperatorException {
    }
    @Override
    public int hashCode() {
        // Child, length and sort key are left out, matching equals.
        return Objects.hashCode(mBGPIndexCache, mSignature);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BGPIndexCachingOp other = (BGPIndexCachingOp) obj;
        return Objects.equal(mBGPIndexCache, other.mBGPIndexCache) &&
                Objects.equal(mSignature, other.mSignature);

    }

}
