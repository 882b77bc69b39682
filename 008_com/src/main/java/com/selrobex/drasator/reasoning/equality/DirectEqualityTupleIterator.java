/*
 * Iterates equality tuples from a direct equality index reader, ordered by ID alone, and skips
 * forward by positioning the reader at the target's ID.
 */
package com.selrobex.drasator.reasoning.equality;

import com.drasator.starrocks.readers.DirectEqualityIndexReader;

public final class DirectEqualityTupleIterator extends BaseEqualitySkippingIterator<DirectEqualityIndexReader> {

	private final DirectEqualityIndexReader mEqualityIndexReader;

	public DirectEqualityTupleIterator(DirectEqualityIndexReader theEqualityIndexReader) {
		super(theEqualityIndexReader, EqualityTupleComparator.ID_ONLY);
		mEqualityIndexReader = theEqualityIndexReader;
	}

	@Override
	protected EqualityTuple computeSkipTo(EqualityTuple theTarget) {
		// Returns null when the reader cannot reach that ID or no tuple follows.
		if (mEqualityIndexReader.skipTo(theTarget.getID()) && hasNext()) {
			return next();
		}

		return null;
	}
}
