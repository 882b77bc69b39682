package com.selrobex.drasator.plan.eval.operator;

/**
 * Custom copier that streams solutions resulting from a group-by plan operation out of an
 * {@link IterableSolutionSequenceBuilder} and {@link SolutionSequence.Builder#add(Solution) adds} them into a
 * {@link CopyingSolutionSequenceBuilders.SequenceBuilder}.
 */
interface AggregatedSolutionCopier {

	/**
	 * General copier that does nothing special, i.e. won't take special care for aggregates that might need to
	 * inherit any filters.
	 */
	default void copy(IterableSolutionSequenceBuilder theFrom,
	                  CopyingSolutionSequenceBuilders.SequenceBuilder theTo,
	                  Canceller theCanceller) throws OperatorException {
		// Plain copy. Aggregates keep their own distinct filters and nothing is flowed into the
		// target storage's filters.
		theTo.copyFrom(theFrom, theCanceller);
	}
}
