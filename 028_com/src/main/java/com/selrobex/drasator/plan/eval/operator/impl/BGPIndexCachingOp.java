/*
 * Operator that fills a BGP index cache from a child operator and emits no solutions of its own.
 * When computeNext runs, it looks up its signature in the cache. Only if no entry is found does it
 * hand the child operator, solution length and sort key to the cache's add. Either way it then
 * signals end of data.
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

final class BGPIndexCachingOp extends AbstractOperator {

	private final Operator mSolutions;

	private final BGPIndexCache mBGPIndexCache;

	private final Signature mSignature;

	private final int mLength;

	private final int mSortKey;

	BGPIndexCachingOp(final BGPIndexCache theBGPIndexCache, final Signature theSignature, final Operator theSolutions, final int theSolutionLength, final int theSortKey) {
		// Declares output ordered by the same sort key that is handed to the cache.
		super(null, SortType.by(theSortKey));
		mSolutions = theSolutions;
		mBGPIndexCache = theBGPIndexCache;
		mSignature = theSignature;
		mLength = theSolutionLength;
		mSortKey = theSortKey;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		// The visitor is given only the child, never this operator.
		mSolutions.accept(theVisitor);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// A non-null entry means the signature is already cached, so the child is not consumed
		// again.
		if (mBGPIndexCache.get(mSignature) == null) {
			try {
				mBGPIndexCache.add(mSignature, mSolutions, mLength, mSortKey);
			}
			catch (IOException e) {
				// Both checked failures from add are wrapped, so callers see only
				// OperatorException.
				throw new OperatorException(e);
			}
			catch (IndexException e) {
				throw new OperatorException(e);
			}
		}
		// This is reached whether or not add ran, so no solution is ever returned; the cache entry
		// is the output.
		return endOfData();
	}

	@Override
	protected void performReset() throws OperatorException {
		/* do nothing */
	}

	@Override
	public int hashCode() {
		// Length and sort key are left out, so operators with the same cache and signature hash
		// and compare equal even if those differ.
		return Objects.hashCode(mBGPIndexCache, mSignature);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BGPIndexCachingOp other = (BGPIndexCachingOp) obj;
		return Objects.equal(mBGPIndexCache, other.mBGPIndexCache)
		    && Objects.equal(mSignature, other.mSignature);
	}
}
