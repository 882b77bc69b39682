/*
 * Tracks distinct long identifiers in an HPPC LongHashSet: add reports whether a value was new,
 * test reports whether it was already seen, and reset or dispose empty the set, with dispose also
 * recording release through Disposables.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
 * A filter which tests and collects unique operands.
 * 
 */
public class LongSetFilter implements DistinctLongsFilter {

	private final LongSet mValues;

	private LongSetFilter() {
		this(new LongHashSet());
	}

	private LongSetFilter(LongSet theValues) {
		mValues = theValues;
		Disposables.markCreated(this);
	}

	@Override
	public boolean add(long theId) throws OperatorException {
		// True only the first time theId is added.
		return mValues.add(theId);
	}

	@Override
	public boolean test(long theObject) {
		return mValues.contains(theObject);
	}

	@Override
	public void dispose() {
		Disposables.markReleased(this);
		mValues.clear();
	}

	@Override
	public void reset() {
		mValues.clear();
	}

	public static DistinctLongsFilterFactory factory() {
		// The hook is ignored; each call makes a new empty filter.
		return theHook -> new LongSetFilter();
	}
}
