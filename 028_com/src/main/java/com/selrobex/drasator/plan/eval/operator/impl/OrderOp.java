package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Reads every solution from the argument and sorts them before the first is returned. Solutions
 * are buffered in a SolutionSequence from the builder factory, which reports memory use to the
 * spilling tracker.
 */
final class OrderOp extends AbstractUnaryOperator implements OrderByOperator {

	private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

	private final List<OrderBy> mOrderBy;

	/**
	 * the iterator over the result set from sorting.
	 */
	private CloseableIterator<Solution> mResults;

	/**
	 * the ordered cached of solutions. It is lazily initialized (on first call to
	 * next).
	 */
	private SolutionSequence mOrderedSequence;

	private QueryMetrics.OperationTrackingCollector mSpillingTracker = null;

	/**
	 * The sort type is EXPRESSION when theOrder has at least one entry, and UNSORTED when it is
	 * null or empty.
	 */
	OrderOp(ExecutionContext theConn, Operator theArg, List<OrderBy> theOrder, SolutionSequence.BuilderFactory theBuilderFactory) {

		super(theConn, theArg, getSortType(theOrder));
		mOrderBy = theOrder;
		mBuilderFactory = theBuilderFactory;
	}

	@Override
	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		return new OrderOp(mExecutionContext, theArg, mOrderBy, mBuilderFactory);
	}

	static SortType getSortType(List<OrderBy> theOrder) {
		if (theOrder != null && !theOrder.isEmpty()) {
			return SortType.EXPRESSION;
		}
		else {
			return SortType.UNSORTED;
		}
	}

	@Override
	public void close() throws OperatorException {
		try {
			// Closes the parent, the result iterator and the sorted sequence together. The finally
			// block flushes the tracker's metrics and clears both fields even if a close throws.
			AutoCloser.close(new AutoCloseable[] { () -> super.close(), mResults, mOrderedSequence });
		}
		finally {
			flushMetricCollector(mSpillingTracker);
			mResults = null;
			mOrderedSequence = null;
		}
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * Only ascending keys are wrapped in ASC(...); other keys print their expression bare.
	 */
	@Override
	public String toString() {
		StringBuilder aBy = new StringBuilder();

		for (OrderBy aOrderBy : mOrderBy) {
			if (aBy.length() > 0) {
				aBy.append(", ");
			}

			if (aOrderBy.isAscending()) {
				aBy.append("ASC(");
			}

			aBy.append(aOrderBy.getExpression().toString());

			if (aOrderBy.isAscending()) {
				aBy.append(")");
			}
		}

		return "Order(" + aBy + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mResults == null) {
			sort();
		}

		if (!mResults.hasNext()) {
			return endOfData();
		}

		else {
			return mResults.next();
		}
	}

	private void sort() throws OperatorException {
		// The sorted sequence is built once and kept across resets. After a reset, the cached
		// sequence is iterated again without re-reading the argument.
		if (mOrderedSequence == null) {

			mSpillingTracker = getQueryMetrics().createMemoryTracker();

			try (SolutionSequence.Builder builder = mBuilderFactory.get(mSpillingTracker)) {
				// PathSolutions are replaced by their delegate solution carrying the
				// dictionary id of the path literal in the path variable
				int pathContextKey = -1;
				MappingDictionary mappings = mExecutionContext.getMappings();
				while (mArg.hasNext()) {
					final Solution s = mArg.next();
					if (s instanceof PathSolution) {
						PathSolution pathSoln = (PathSolution) s;

						// Registered only once per sort, from the first path solution. Later path
						// literals reuse that key, built from the first solution's start and end
						// variables and edge factory.
						if (pathContextKey == -1) {
							// create a path serialization context for the underlying dictionary
							// then register it with that dictionary, which associates the
							// newly-registered context with a "context key"
							Preconditions.checkState(mappings instanceof QueryMappingDictionary,
							                         "Must use a query-time dictionary for path queries");
							pathContextKey = ((QueryMappingDictionary) mappings).registerPathSerializationContext(pathSoln.createPathSerializationContext());
						}

						// for this particular path solution, create a path node
						// and add it to the dictionary so that it can be mapped back later
						long pathId = mappings.add(new PathLiteral(pathSoln.getEdges(),
						                                           pathSoln.getStartVar(),
						                                           pathSoln.getEndVar(),
						                                           pathContextKey));

						// the delegate solution gets the dictionary path node id bound
						// to the path variable and is sorted in place of the path solution
						final Solution delegate = pathSoln.delegate();
						// This mutates the delegate in place before it is buffered.
						delegate.set(pathSoln.getPathVar(), pathId);
						builder.add(delegate);
					}
					else {
						builder.add(s);
					}
				}

				mArg.forEachRemaining(builder::add);

				mOrderedSequence = builder.build();
			}
		}

		mResults = mOrderedSequence.iterator();
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();

		try {
			if (mResults != null) {
				mResults.close();
			}
		}
		finally {
			mResults = null;
		}
	}

}
