package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

/**
 * A {@link com.selrobex.drasator.plan.eval.operator.SolutionSequence} that backed by a {@link com.google.common.collect.ImmutableSet}
 */
public final class ImmutableSolutionSequence extends AbstractSolutionSequence {

	public ImmutableSolutionSequence(final ImmutableCollection<Solution> theSolutions) {
		super(theSolutions);
	}

	public ImmutableSolutionSequence(final Iterable<Solution> theSolutions) {
		// copyOf drops duplicate solutions and keeps the first occurrence's order. Null elements
		// make it throw.
		super(ImmutableSet.copyOf(theSolutions));
	}


	/**
	 * Return a new builder that can be used to collect solutions in to a SolutionSequence.
	 *
	 * @return  a builder for collecting solutions in to a SolutionSequence
	 */
	public static SolutionSequence.Builder builder() {
		return new ImmutableSolutionSeqenceBuilder();
	}

	/**
	 * Return a new immutable solution sequence that contains all the solutions from the {@code theIteration} solution iteration
	 *
	 * @param theIteration  the iteration of solutions
	 *
	 * @return              a solution sequence containing the solutions from the iteration
	 *
	 * @throws OperatorException    if there is an error accessing the iteration
	 */
	public static ImmutableSolutionSequence of(final Iteration<Solution, OperatorException> theIteration) throws OperatorException {
		ImmutableSolutionSeqenceBuilder aBuilder = new ImmutableSolutionSeqenceBuilder();

		// The builder is closed even if reading the iteration fails, and the iteration is closed
		// even if closing the builder throws.
		try {
			while (theIteration.hasNext()) {
				aBuilder.add(theIteration.next());
			}

			// Every solution has been read before build, so the result holds the whole iteration,
			// deduplicated.
			return aBuilder.build();
		}
		finally {
			try {
				aBuilder.close();
			}
			finally {
				theIteration.close();
			}
		}
	}

	/**
	 * A SolutionSequence builder that uses another Guava ImmutableSet builder to create an {@link com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence}.
	 */
	private static final class ImmutableSolutionSeqenceBuilder implements SolutionSequence.Builder {

		/**
		 * Being a set builder, equal solutions added more than once appear once in the built
		 * sequence.
		 */
		private final ImmutableSet.Builder<Solution> mBuilder = ImmutableSet.builder();

		/**
		 * {@inheritDoc}
		 */
		@Override
		public SolutionSequence.Builder add(final Solution theSolution) {
			mBuilder.add(theSolution);

			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ImmutableSolutionSequence build() {
			return new ImmutableSolutionSequence(mBuilder.build());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() throws OperatorException {
			// no-op
		}
	}

}
