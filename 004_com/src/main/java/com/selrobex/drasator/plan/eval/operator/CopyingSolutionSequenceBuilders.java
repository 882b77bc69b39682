package com.selrobex.drasator.plan.eval.operator;

/**
 * Interfaces for sequence builders that adds complementary
 * {@link com.selrobex.drasator.plan.eval.operator.SolutionSequence.Builder#add(Solution)} like
 * methods used to copy from other input sequences.
 */
public class CopyingSolutionSequenceBuilders {
	
	public interface IterableSortedSequenceBuilder extends SortedSequenceBuilder, IterableSequenceBuilder {}
	
	public interface IterableTableBuilder extends TableBuilder, IterableSequenceBuilder {}

	public interface IterableSequenceBuilder extends SequenceBuilder, IterableSolutionSequenceBuilder {}

	public interface SortedSequenceBuilder extends SolutionSequence.SortedBuilder, SequenceBuilder {}

	public interface TableBuilder extends SolutionTable.SolutionTableBuilder, SequenceBuilder {}

	public interface SequenceBuilder extends SolutionSequence.Builder {

		/**
		 * Default logic to duplicate the source into this implementation using iteration
		 */
		default void copyFrom(IterableSolutionSequenceBuilder theSource, Canceller theCanceller) throws OperatorException {
			// Cancellation is checked before each add. If handleCancel returns instead of
			// throwing, the loop keeps reading the source but adds nothing more.
			for (Solution aSolution : theSource) {
				if (!theCanceller.isCanceled()) {
					add(aSolution);
				}
				else {
					theCanceller.handleCancel();
				}
			}
		}
	}
}
