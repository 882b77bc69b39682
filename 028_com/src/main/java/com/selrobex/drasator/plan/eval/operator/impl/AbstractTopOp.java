package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;

/**
 * Abstract implementation of the top operator
 *
 *
 */
public abstract class AbstractTopOp extends AbstractUnaryOperator implements UnaryOperator, BindsVariables {

	/**
	 * Compared by identity in allResources, so a scan without filter elements passes no filter to
	 * IndexUtils.nodes.
	 */
	private static final LongPredicate ALWAYS_TRUE = x -> true;

	private SkippingIterator<Solution> mSolutionIteration;

	protected final LongPredicate mFilter;
	protected final QueryTerm mVar;
	protected final QueryTerm mContextVar;
	protected final long[] mContexts;
	private final ImmutableSet<Integer> mVars;

	protected AbstractTopOp(ExecutionContext theExecCxt,
	                     Operator theArg,
	                     QueryTerm theVariable,
	                     QueryTerm theContextVar,
	                     long[] theContexts,
	                     LongPredicate theFilter) {
		// The output is always sorted by the top variable.
		super(theExecCxt, theArg, SortType.by(theVariable.getName()));
		mFilter = theFilter;
		mVar = theVariable;
		mContextVar = theContextVar;
		mContexts = theContexts;

		// Holds the top variable and the context variable only when they are variables, plus every
		// variable of the argument.
		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
		if (!mVar.isConstant()) {
			aBuilder.add(mVar.getName());
		}
		if (mContextVar != null && !mContextVar.isConstant()) {
			aBuilder.add(mContextVar.getName());
		}
		aBuilder.addAll(theArg.getVars());
		mVars = aBuilder.build();
	}

	protected AbstractTopOp(ExecutionContext theExecCxt,
	                     QueryTerm theVariable,
	                     QueryTerm theCntxtVar,
	                     ScopedDataset theScopedDataset,
	                     Operator theArg,
	                     LongSet theFilterElements) {
		// Null filter elements mean no filtering, represented by the ALWAYS_TRUE sentinel.
		this(theExecCxt, theArg, theVariable, theCntxtVar,
		     theScopedDataset.translate(theExecCxt.getMappings()),
		     theFilterElements == null ? ALWAYS_TRUE : IndexUtils.getIRIFilter(theExecCxt.getMappings(), theFilterElements));
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public Set<Integer> getBoundVars() {
		return getVars();
	}

	public String toString() {
		return "Top(" + (mVar.isConstant() ? mVar.getValue() : mVar.getName()) + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Created lazily on the first next or skipTo, so the argument is not consumed before it is
		// needed.
		if (mSolutionIteration == null) {
			mSolutionIteration = initIteration();
		}

		if (mSolutionIteration.hasNext()) {
			return mSolutionIteration.next();
		}
		else {
			return endOfData();
		}
	}

	@Override
	public Solution computeSkipTo(Solution theSoln) throws OperatorException {
		if (mSolutionIteration == null) {
			mSolutionIteration = initIteration();
		}

		return mSolutionIteration.skipTo(theSoln);
	}

	@Override
	protected void performReset() throws OperatorException {
		// Before the first call there is no iteration yet, and so nothing to reset.
		if (mSolutionIteration != null) {
			mSolutionIteration.reset();
		}
	}

	@Override
	public void close() throws OperatorException {
		// super.close closes the argument first. If it throws, a failure closing the iteration is
		// attached as suppressed rather than replacing it.
		@SuppressWarnings("resource") SkippingIterator<?> ignore = this.mSolutionIteration;
		Throwable e = null;
		try {
			super.close();
		}
		catch (Throwable e1) {
			e = e1;
			throw e1;
		}
		finally {
			if (ignore != null) {
				if (e != null) {
					try {
						ignore.close();
					}
					catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				}
				else {
					ignore.close();
				}
			}
		}
	}

	@MustBeClosed
	private SkippingIterator<Solution> initIteration() throws OperatorException {
		assert (mSolutionIteration == null);

		// Picks one of three sources from the first input solution: filter the argument, enumerate
		// all nodes, or match a single constant.
		if (!mArg.hasNext()) {
			// there is no input solution
			return SkippingIterators.emptyIterator();
		}

		// preserve the input solution
		Solution aSoln = mArg.peek();

		SolutionFactory<?> aSolutionFactory = getExecutionContext().getSolutionFactory()
		                                                           .variables(getVars());
		Solution aReusable = aSolutionFactory
				.newSolution();
		// A value of 0 means the variable is unbound in the input.
		long aVal = aSoln.get(mVar.getName());

		if (!mVar.isConstant()) {
			// the value may be unbound
			if (aVal != 0L) {            // if we have a binding we need to filter
				return filterArg();
			}
			else {                               // otherwise we get all resources
				return allResources(aReusable);
			}
		}
		// otherwise we have to do a check to see if the single value is present
		else if (mFilter.test(mVar.getIndex())) {
			// singleton iterator
			if (aVal != mVar.getIndex()) {
				// create a solution with the current binding
				// skip the argument to it
				aSoln.set(mVar.getName(), mVar.getIndex());
				// Skipping to the constant yields the first argument solution at or past it. Null
				// means the argument is exhausted, and 0 marks it as no match.
				aSoln = mArg.skipTo(aSoln);
				aVal = (aSoln == null) ? 0L : aSoln.get(mVar.getName());
			}

			if (aVal == (mVar.getIndex())) {
				// we found a match
				return SkippingIterators.singletonIterator(aSoln, comparator());
			}
		}

		// Reached when the constant fails the filter or the argument has no solution equal to it.
		return SkippingIterators.emptyIterator();
	}

	private SkippingIterator<Solution> filterArg() {
		return new AbstractSkippingIterator<Solution>(comparator()) {

			private boolean passesFilter(final Solution theSoln) {
				long aVal = theSoln.get(mVar.getName());
				return mFilter.test(aVal);
			}

			@Override
			protected Solution computeNext() throws OperatorException {
				while (mArg.hasNext()) {
					Solution aSoln = mArg.next();
					if (passesFilter(aSoln)) {
						return aSoln;
					}
				}

				return endOfData();
			}

			@Override
			protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
				// When the solution reached by skipTo fails the filter, scanning continues forward
				// through computeNext.
				Solution aSoln = getArg().skipTo(theSoln);
				if (aSoln == null) {
					return endOfData();
				}
				else {
					if (passesFilter(aSoln)) {
						return aSoln;
					}
					else {
						return computeNext();
					}
				}
			}

			@Override
			protected void performReset() throws OperatorException {
				mArg.reset();
			}
		};
	}

	@MustBeClosed
	private SkippingIterator<Solution> allResources(Solution theSoln) {
		// Node IDs come from the index rather than the argument; mContexts and mContextVar
		// restrict the graphs.
		SkippingIterator<UnaryCount> aTriples
				= IndexUtils.nodes(getReader(),
							 mContexts,
							 mFilter == ALWAYS_TRUE ? null : mFilter,
							 mContextVar,
							 (CancellationPoint) mExecutionContext.getCancellationPointSupplier().get());

		return transform(aTriples, theSoln);
	}

	@MustBeClosed
	private SkippingIterator<Solution> transform(SkippingIterator<UnaryCount> theTriples, Solution aSolution) {
		Function<Solution, UnaryCount> aInverse = inverse();
		return SkippingIterators.transform(theTriples,
		                                   solutionTransformer(aSolution),
		                                   aInverse,
		                                   getComparator(theTriples.comparator(), aInverse));
	}

	/**
	 * Return a function to transform from an input {@link UnaryCount} to a {@link Solution}, mutating
	 * the existing solution and returning it.
	 */
	private Function<UnaryCount, Solution> solutionTransformer(Solution theSolution) {
		final int aVarName = mVar.getName();
		// The context is written into the solution only when the context term is a variable.
		if (mContextVar != null && !mContextVar.isConstant()) {
			return solutionTransformer(theSolution, aVarName, mContextVar.getName());
		}
		return solutionTransformer(theSolution, aVarName);
	}

	private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution, final int aVarName) {
		return triple -> {
			theSolution.set(aVarName, triple.getX());
			return theSolution;
		};
	}

	private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution, final int aVarName, final int aContextVar) {
		return triple -> {
			theSolution.set(aVarName, triple.getX());
			theSolution.set(aContextVar, triple.getContext());
			return theSolution;
		};
	}

	private Function<Solution, UnaryCount> inverse() {
		final int aVarName = mVar.getName();
		if (mContextVar != null && !mContextVar.isConstant()) {
			return inv(aVarName, mContextVar.getName());
		}
		return inv(aVarName);
	}

	private Function<Solution, UnaryCount> inv(final int theVarName) {
		// Rebuilds a UnaryCount from a solution so solutions can be ordered with the node
		// iterator's comparator. The count is always 1, and the context is -1 when no context
		// variable exists.
		return theSolution -> UnaryCounts.create(theSolution.get(theVarName), 1, -1L);
	}

	private Function<Solution, UnaryCount> inv(final int theVarName, final int theContextVar) {
		return theSolution -> UnaryCounts.create(theSolution.get(theVarName),
		                                                        1,
		                                                        theSolution.get(theContextVar));
	}

	/**
	 * Orders solutions by converting both sides back to UnaryCount with the inverse function.
	 */
	private static Comparator<Solution> getComparator(final Comparator<UnaryCount> theCmp, final Function<Solution, UnaryCount> theInverse) {
		return (o1, o2) -> theCmp.compare(theInverse.apply(o1), theInverse.apply(o2));
	}
}
