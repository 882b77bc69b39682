/*
 * A primitive sink that turns the longs a funnel puts into it into a solution key. Every putLong
 * call is forwarded to addToKey, and getKey builds the key from what was collected.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.hash.AbstractPrimitiveSink;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.google.common.hash.PrimitiveSink;

public abstract class SolutionKeySink extends AbstractPrimitiveSink {

	public abstract void addToKey(long theLong);

	public abstract SolutionKey getKey();

	@Override
	public final PrimitiveSink putLong(final long theLong) {
		addToKey(theLong);
		return this;
	}
}
