/*
 * Stores the solutions of a wrapped operator in a BGP index cache under a signature the first time
 * output is requested, unless the cache already holds that signature. It then reports end of data
 * without producing any solution itself. Visitors go straight to the wrapped operator, and
 * equality depends only on the cache and the signature.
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

	BGPIndexCachingOp(final BGPIndexCache theBGPIndexCache, final Signature theSignature, final Operator theSolutions, int theSolutionLength, int theSortKey) {
		// No execution context is passed, and the declared sort type comes from the same sort key
		// that is handed to the cache.
		super(null, SortType.by(theSortKey));
		// The query solutions
		mSolutions = theSolutions;
		// The BGPCache
		mBGPIndexCache = theBGPIndexCache;
		// The cache key
		mSignature = theSignature;
		// The length of solutions
		mLength = theSolutionLength;
		// The sort key of the pattern
		mSortKey = theSortKey;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
			mSolutions.accept(theVisitor);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Check if have seen the solutions before
		if (mBGPIndexCache.get(mSignature) == null) {
			// We haven't so cache them
			try {
				// IOException and IndexException from the cache are both rethrown as
				// OperatorException, so a failed add reaches the caller instead of looking like an
				// empty result.
				mBGPIndexCache.add(mSignature, mSolutions, mLength, mSortKey);
			}
			catch (IOException e) {
				throw new OperatorException(e);
			} catch (IndexException e) {
				throw new OperatorException(e);
			}
		}
		// This operator only fills the cache, it produces no solutions
		return endOfData();
	}

    @Override
	public int hashCode() {
		// Input operator, solution length and sort key are ignored, so two caching operators over
		// the same cache and signature hash and compare equal.
		return Objects.hashCode(mBGPIndexCache, mSignature);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		BGPIndexCachingOp other = (BGPIndexCachingOp) obj;
		return Objects.equal(mBGPIndexCache, other.mBGPIndexCache)
				&& Objects.equal(mSignature, other.mSignature);
	}

}
