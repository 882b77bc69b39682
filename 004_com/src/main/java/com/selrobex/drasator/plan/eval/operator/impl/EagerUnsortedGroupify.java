package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.ResettableIterators;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

/**
 * Reads the whole input into a single sequence in memory. The order of the result is whatever the
 * builder produces.
 */
class EagerUnsortedGroupify<I extends Iterator<Solution>, B extends SolutionSequence.Builder> extends CancellableAlgorithm<I> {

	private final SolutionSequence.BuilderFactory<B> mGroupBuilderFactory;

	/**
	 * This is an algorithm that materializes the entire result set into memory, no pain (GE into memory) no gain
	 * @param theGroupBuilderFactory the group builder factory
	 * @param theHook the cancel hook
	 */
	EagerUnsortedGroupify(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, CancelHook theHook) {
		super(theHook);
		mGroupBuilderFactory = theGroupBuilderFactory;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg)
			throws OperatorException {

		if (!theArg.hasNext()) {
			// Fast way to empty groups
			return SkippingIterators.emptyIterator();
		}

		final SolutionSequence aGroupedSequence;
		// The builder is closed once build returns. The built sequence lives on and is closed
		// through the iterator's close action below.
		try (B aBuilder = mGroupBuilderFactory.get(mCancelHook)) {
			theArg.forEachRemaining(aBuilder::add);
			aGroupedSequence = aBuilder.build();
		}

		return ResettableIterators.fromIterable(aGroupedSequence, aGroupedSequence::close);
	}
}
