/*
 * Keeps only the last long put into it and wraps that value in a single-value key when asked, with
 * no reset between keys.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.SolutionKey;

final class SingleKeySink extends SolutionKeySink {

	private long mValue;

	@Override
    public void addToKey(long theLong) {
		mValue = theLong;
	}

	@Override
    public SolutionKey getKey() {
		return new SingleSolutionKey(mValue);
	}
}
