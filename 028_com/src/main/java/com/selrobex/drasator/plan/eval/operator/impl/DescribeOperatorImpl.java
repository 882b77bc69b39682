/*
 * Turns each bound value of each argument solution into the statements a DescribeStrategy returns
 * for it, and emits one subject/predicate/object (and optional context) solution per statement.
 * computeNext walks three nested cursors: argument solutions from mArg, the variable positions of
 * the current solution (mIndex over mArgVars), and the statement iterator for the current value.
 * When the edge-properties option is on, each statement is followed by the index quads found for
 * that statement's id, and these are emitted before the next statement. All output goes through
 * one shared mSolution, which is overwritten on every call.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DescribeOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

final class DescribeOperatorImpl extends AbstractUnaryOperator implements DescribeOperator {

	private final QueryFactory mQueryFactory;

	private final Dataset mQueryDataset;

	/**
	 * Iterator over the statements that describe the current value. It starts empty, so the first
	 * computeNext falls through to fetching an argument solution.
	 */
	private CloseableIterator<Statement> mDescribeStatements = CloseableIterator.empty();

	private final Solution mSolution;

	/**
	 * Variable indexes of the argument, copied once into an array so they can be visited by
	 * position for each argument solution.
	 */
	private final int[] mArgVars;

	private Solution mArgSolution;

	/**
	 * Next position in mArgVars to describe. A value equal to the array length means the current
	 * argument solution is used up and a new one must be pulled.
	 */
	private int mIndex;

	private final DescribeStrategy mStrategy;

	/**
	 * Output variable indexes. mContext is negative when no context variable is bound, and then
	 * the solution holds only three variables.
	 */
	private final int mSubject;
	private final int mPredicate;
	private final int mObject;
	private final int mContext;

	/**
	 * Quads attached to the statement last emitted; it is only read when mEdgePropertiesEnabled is
	 * set.
	 */
	private CloseableIterator<Quad> mEdgeProperties = CloseableIterator.empty();

	private final boolean mEdgePropertiesEnabled;

	DescribeOperatorImpl(ExecutionContext theExecutionContext, Operator theArg,
						 DescribeStrategy theStrategy,
						 int theSubj, int thePred,
						 int theObj, int theContext) {
		super(theExecutionContext, theArg);
		QueryDataset aDataset = theExecutionContext.getCachedActiveGraph().getQueryDataset();

		mQueryFactory = new DefaultQueryFactory(theExecutionContext.getConnection(),
												theExecutionContext.getServiceRegistry(),
												theExecutionContext.getOptions(),
												theExecutionContext.getMemoryContext(),
												theExecutionContext.getCancellationPointSupplier());
		// Copies the active graph's default and named graphs into a dataset that is handed to the
		// strategy with every describe call.
		mQueryDataset = Datasets.builder()
				.defaultGraphs(aDataset.getDefaultGraphs())
				.namedGraphs(aDataset.getNamedGraphs())
				.build();

		mStrategy = theStrategy;

		mSubject = theSubj;
		mPredicate = thePred;
		mObject = theObj;
		mContext = theContext;

		// The output solution holds four variables when a context variable exists (theContext >=
		// 0) and three otherwise.
		mSolution = theExecutionContext.getSolutionFactory().variables(theContext >= 0 ? ImmutableSet.of(theSubj, thePred, theObj, theContext) : ImmutableSet.of(theSubj, thePred, theObj)).newSolution();

		mArgVars = theArg.getVars().stream().mapToInt(i -> i).toArray();

		// Starting at the end of the array makes the first computeNext pull the first argument
		// solution before it describes anything.
		mIndex = mArgVars.length;

		mEdgePropertiesEnabled = theExecutionContext.getOptions().get(DatabaseOptions.EDGE_PROPERTIES.asOption());
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new DescribeOperatorImpl(mExecutionContext, theArg, mStrategy, mSubject, mPredicate, mObject, mContext);
	}

	@Override
	protected Solution computeNext() throws OperatorException {

		checkCanceled();

		// Each pass either returns a solution or advances one cursor, in this order: pending
		// edge-property quads, then pending statements, then the next variable of the current
		// argument solution, and finally the next argument solution.
		while (true) {
			if (mEdgePropertiesEnabled) {
				if (mEdgeProperties.hasNext()) {
					return setSolution(mEdgeProperties.next());
				}

				// Closing here releases the drained quad iterator; it stays closed until a new
				// statement replaces it.
				mEdgeProperties.close();
			}

			if (mDescribeStatements.hasNext()) {
				if (mEdgePropertiesEnabled) {
					final Statement aStmt = mDescribeStatements.next();

					// look up the edge properties attached to the described statement
					final long aStmtId = getExecutionContext().getMappings().getID(aStmt);
					final IndexReader aReader = getExecutionContext().getReader();

					// The default graph maps to -1 as its context id. Any other context is added
					// to the query dictionary, which may create a new id.
					final long aContextId = aStmt.context() != Values.DEFAULT_GRAPH ? getExecutionContext().getMappings().add(aStmt.context()) : -1;
					// The quads found for this statement are returned on the following calls,
					// before the next described statement.
					mEdgeProperties = Indexes.find(getExecutionContext().getCancellationPointSupplier().get(), aReader, aStmtId, 0, 0, aContextId);

					return setSolution(aStmt);
				}

				return setSolution(mDescribeStatements.next());
			}

			mDescribeStatements.close();
			if (mIndex < mArgVars.length) {
				// An id of 0 is skipped, so the loop moves on to the next variable without
				// describing it.
				final long valId = mArgSolution.get(mArgVars[mIndex++]);

				if (valId != 0) {
					mDescribeStatements = describe(valId);
				}
			}
			else {
				// The argument is advanced only after every variable of the current solution has
				// been described; an exhausted argument ends this operator.
				if (!mArg.hasNext()) {
					return endOfData();
				}

				mArgSolution = mArg.next();
				mIndex = 0;
			}
		}
	}

	/**
	 * Only resources are described; literals and other values give an empty iterator. A
	 * DrasatorException from the strategy is rethrown as an OperatorException.
	 */
	private CloseableIterator<Statement> describe(final long valId) throws OperatorException {
		final Value value = getMappings().getValue(valId);

		if (value instanceof Resource) {
			try {
				return CloseableIterator.toCloseable(mStrategy.describe(mQueryFactory, mQueryDataset, (Resource) value));
			}
			catch (DrasatorException e) {
				throw new OperatorException("Unexpected error thrown while evaluating a DESCRIBE operator", e);
			}
		}
		else {
			return CloseableIterator.empty();
		}
	}

	/**
	 * Maps each statement term through the dictionary with add, so values the query does not yet
	 * know get ids. A default-graph context becomes -1.
	 */
	private Solution setSolution(final Statement theNext) throws OperatorException {
		final MappingDictionary mappings = getMappings();
		assert mappings instanceof QueryMappingDictionary : "DESCRIBE operators can generate new constants too, must use a query-local dictionary";

		mSolution.set(mSubject, mappings.add(theNext.subject()));
		mSolution.set(mPredicate, mappings.add(theNext.predicate()));
		mSolution.set(mObject, mappings.add(theNext.object()));

		if (mContext >= 0) {
			mSolution.set(mContext, theNext.context() != Values.DEFAULT_GRAPH ? mappings.add(theNext.context()) : -1);
		}

		return mSolution;
	}

	/**
	 * Quad positions are already ids, so they are copied into the output without touching the
	 * dictionary.
	 */
	private Solution setSolution(final Quad theNext) throws OperatorException {
		final MappingDictionary mappings = getMappings();
		assert mappings instanceof QueryMappingDictionary : "DESCRIBE operators can generate new constants too, must use a query-local dictionary";

		mSolution.set(mSubject, theNext.getX());
		mSolution.set(mPredicate, theNext.getY());
		mSolution.set(mObject, theNext.getZ());

		if (mContext >= 0) {
			mSolution.set(mContext, theNext.getContext());
		}

		return mSolution;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// Setting mIndex back to the array length forces a fresh argument solution on the next
		// call. The iterators are replaced by empty ones, so no statements from before the reset
		// are emitted.
		mIndex = mArgVars.length;

		mDescribeStatements.close();
		mDescribeStatements = CloseableIterator.empty();

		if (mEdgePropertiesEnabled) {
			mEdgeProperties.close();
			mEdgeProperties = CloseableIterator.empty();
		}
	}

	@Override
	public final void close() throws OperatorException {
		if (mEdgePropertiesEnabled) {
			mEdgeProperties.close();
		}

		mDescribeStatements.close();

		super.close();
	}
}
