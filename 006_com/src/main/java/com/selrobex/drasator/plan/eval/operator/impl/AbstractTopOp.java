/*
 * For each solution from the argument operator, produces the solutions that bind mVar, sorted by
 * mVar. If mVar already has a non-zero value, from its own binding or from the incoming solution,
 * that one solution is passed through. Otherwise the SC and OC index orders are scanned over the
 * chosen contexts, merged with a union and optionally filtered. Each index entry is then written
 * into the incoming solution's mVar slot, and also the context slot when the context variable is
 * unbound. computeNext drains one such per-input iteration at a time and pulls the next argument
 * solution when the current one is used up. The same mutable argument solution is overwritten for
 * every entry it emits.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIteration;
import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.collect.SkippingIterations;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.openrdf.model.URI;

/**
 * Abstract super class for all {@link com.selrobex.drasator.plan.eval.operator.TopOp}
 */
public abstract class AbstractTopOp extends AbstractOperator implements UnaryOperator, BindsVariables {

	/**
	 * The iteration for the current argument solution; it starts empty, so the first computeNext
	 * pulls from the argument.
	 */
	private SkippingIteration<Solution, OperatorException> mSolutionIteration;

	/**
	 * Null when no filter set was given; otherwise it drops IDs found in the set and keeps only
	 * IDs whose mapped value is a URI.
	 */
	private final Predicate<UnaryCount> mFilter;
	private final Variable mVar;
	private final Variable mContextVar;
	/**
	 * A bound context variable narrows the search to its single ID; otherwise the caller's
	 * contexts are used as given.
	 */
	private final long[] mContexts;

	private final Operator mArg;

	/**
	 * @param theFilterElements       may be <code>null</code>.
	 */
	protected AbstractTopOp(ExecutionContext theExecCxt,
                            Variable theVar,
                            Variable theContextVar,
                            long[] theContexts,
                            Operator theArg,
                            Set<Long> theFilterElements) {
		super(theExecCxt, SortType.by(theVar.getName()));

		mArg = theArg;
		mVar = theVar;
		mContextVar = theContextVar;
		mSolutionIteration = SkippingIterations.empty();

		mFilter =  theFilterElements == null ? null : new Predicate<UnaryCount>() {
			@Override
			public boolean apply(UnaryCount triple) {
				long aIndex = triple.getX();
				if (theFilterElements.contains(aIndex)) {
					return false;
				}

				// Entries whose value is not a URI, such as literals, are filtered out.
				return getMappings().getValue(aIndex) instanceof URI;
			}
		};

		// If the manager asks for a binding to the context of this top op then we still need to pass in each
		// context to look in.  If a set of valid contexts were provided limit the search to those otherwise doing
		// the top will pick up results in all contexts.  By setting the context here we have still allowed the
		// binding of the context to keep been applied but limited the need to have to search over all contexts.
		mContexts = theContextVar != null && theContextVar.hasValue()
		            ? new long[] { theContextVar.getIndex() }
		            : theContexts;
	}

	@Override
	public Operator getArg() {
		return mArg;
	}

	@Override
	public Collection<Integer> getVars() {
		Set<Integer> aVars = Sets.newHashSet();
		if (!mVar.hasValue()) {
			aVars.add(mVar.getName());
		}

		if (mContextVar != null && !mContextVar.hasValue()) {
			aVars.add(mContextVar.getName());
		}

		return aVars;
	}

	@Override
	public String toString() {
		return "Top(" + (mVar.hasValue() ? mVar.getValue() : mVar.getName()) + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// An argument solution can produce an empty iteration, for example when no index entries
		// match, so the loop keeps pulling argument solutions until one yields something. It ends
		// only when both the iteration and the argument are exhausted.
		do {
			if (!mSolutionIteration.hasNext() && !mArg.hasNext()) {
				return endOfData();
			}

			if (!mSolutionIteration.hasNext()) {
				initIteration();
			}
		}
		while (!mSolutionIteration.hasNext());
		return mSolutionIteration.next();
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {
		// Refills from at most one argument solution, then hands the skip to that iteration.
		if (!mSolutionIteration.hasNext()) {
			initIteration();
		}
		Solution aSkipped = mSolutionIteration.skipTo(theSoln);
		return aSkipped;
	}

	private void initIteration() throws OperatorException {
		if (mArg.hasNext()) {
			mSolutionIteration = getSolutions(mArg.next());
		}
		else {
			mSolutionIteration = SkippingIterations.empty();
		}
	}

	private SkippingIteration<Solution, OperatorException> getSolutions(final Solution solution) {

		// if mVar is already bound to a value, takes this value
		final long aVal = mVar.hasValue() ? mVar.getIndex() : solution.get(mVar.getName());
		// Zero is treated as unbound. For example, if mVar is bound to ID 42, the solution gets 42
		// and a one-element iteration is returned without touching the index.
		if (aVal != 0) {
			solution.set(mVar.getName(), aVal);
			return SkippingIterations.singleton(solution, new SolutionComparator(mVar.getName()));
		}

		// get all the triple-like objects where mVar is either the subject or the object
		final SkippingIterator<UnaryCount> subjects = triples(IndexOrder.SC);
		final SkippingIterator<UnaryCount> objects = triples(IndexOrder.OC);
		final SkippingIterator<UnaryCount> union = SkippingIterators.union(subjects, objects);
		final SkippingIterator<UnaryCount> triples = filter(union);
		return transform(triples, solution);
	}

	private SkippingIteration<Solution, OperatorException> transform(final SkippingIterator<UnaryCount> theTriples, final Solution solution) {
		return new SkippingTransformIterator(theTriples, solutionTransformer(solution), inverse());
	}

	private SkippingIterator<UnaryCount> triples(IndexOrder theOrder) {

		// if there is one context (ie. it's NOT a wildcard), then the first index
		// key should be the context
		final boolean aContextFirst = mContexts.length == 1 && !ID.isWildcard(mContexts[0]);

		// With exactly one non-wildcard context, the order is flipped so the context leads the
		// index key.
		if (aContextFirst) {
			theOrder = theOrder.flipContext();
		}

		return IndexOrders.selectIterator(getReader(), theOrder)
		                  .contexts(mContexts)
		                  .iterator();
	}

	private SkippingIterator<UnaryCount> filter(SkippingIterator<UnaryCount> theTriples) {
		return mFilter == null ? theTriples : SkippingIterators.filter(theTriples, mFilter);
	}

	/**
	 * The context is written only when a context variable exists and is unbound; a bound context
	 * is already fixed in mContexts.
	 */
	private Function<UnaryCount, Solution> solutionTransformer(Solution theSolution) {

		// pick up the actual variable name used in the Solution
		final int aVarName = mVar.getName();

		if (mContextVar != null && !mContextVar.hasValue()) {
			return solutionTransformer(theSolution, aVarName, mContextVar.getName());
		}

		return solutionTransformer(theSolution, aVarName);
	}

	private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution, final int aVarName) {
		return new Function<UnaryCount, Solution>() {
			@Override
			public Solution apply(UnaryCount triple) {
				// Mutates and returns the caller's solution, so each emitted result replaces the
				// previous one's mVar value.
				theSolution.set(aVarName, triple.getX());
				return theSolution;
			}
		};
	}

	private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution,
                                                               final int aVarName,
                                                               final int aContextVarName) {
		return new Function<UnaryCount, Solution>() {
			@Override
			public Solution apply(UnaryCount triple) {
				theSolution.set(aVarName, triple.getX());
				theSolution.set(aContextVarName, triple.getContext());
				return theSolution;
			}
		};
	}

	/**
	 * Builds the index-side key from a solution, so that comparisons and skipTo can work in
	 * UnaryCount terms; its choice matches solutionTransformer.
	 */
	private Function<Solution, UnaryCount> inverse() {
		final int aVarName = mVar.getName();

		if (mContextVar != null && !mContextVar.hasValue()) {
			return inv(aVarName, mContextVar.getName());
		}

		return inv(aVarName);
	}

	private Function<Solution, UnaryCount> inv(final int theVarName) {
		return new Function<Solution, UnaryCount>() {
			@Override
			public UnaryCount apply(Solution theSolution) {
				// The count is fixed at 1 and the context at -1, because only the X value matters
				// when no context variable is written.
				return UnaryCounts.create(theSolution.get(theVarName), 1L, -1);
			}
		};
	}

	private Function<Solution, UnaryCount> inv(final int theVarName, final int theContextVar) {
		return new Function<Solution, UnaryCount>() {
			@Override
			public UnaryCount apply(Solution theSolution) {
				return UnaryCounts.create(theSolution.get(theVarName), 1L, theSolution.get(theContextVar));
			}
		};
	}

	/**
	 * Adapts a sorted UnaryCount iterator into a sorted Solution iteration. Its ordering and
	 * skipTo map solutions back through the inverse function and reuse the index iterator's
	 * comparator.
	 */
	private static final class SkippingTransformIterator extends AbstractSkippingIteration<Solution, OperatorException> {
		private final Function<UnaryCount, Solution> mFunction;

		private final Function<Solution, UnaryCount> mInverse;

		private final SkippingIterator<UnaryCount> mIter;

		private SkippingTransformIterator(SkippingIterator<UnaryCount> theIter, Function<UnaryCount, Solution> theFunction, Function<Solution, UnaryCount> theInverse) {
			super(getComparator(theIter.comparator(), theInverse));

			mIter = theIter;
			mFunction = theFunction;
			mInverse = theInverse;
		}

		@Override
		protected Solution computeNext() {
			if (mIter.hasNext()) {
				return mFunction.apply(mIter.next());
			}

			return endOfData();
		}

		@Override
		public Comparator<Solution> comparator() {
			return getComparator(mIter.comparator(), mInverse);
		}

		@Override
		protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
			// The target solution is converted to an index key; a null from the index skip means
			// nothing remains at or after the target.
			UnaryCount aTarget = mInverse.apply(theTarget);
			UnaryCount aCount = mIter.skipTo(aTarget);
			if (aCount != null) {
				return mFunction.apply(aCount);
			}
			else {
				return endOfData();
			}
		}

		private static Comparator<Solution> getComparator(final Comparator<UnaryCount> theCmp, final Function<Solution, UnaryCount> theInverse) {
			return new Comparator<Solution>() {
				@Override
				public int compare(Solution o1, Solution o2) {
					// Both solutions go through the inverse, so the order matches the underlying
					// index order.
					return theCmp.compare(theInverse.apply(o1), theInverse.apply(o2));
				}
			};
		}
	}

}
