/*
 * Sorts the input operator's solutions by buffering them all into a SolutionSequence from the
 * builder factory, then replaying that sequence. Nothing is read until the first computeNext. That
 * call drains the argument in sort, builds the sequence and opens an iteration over it, and later
 * calls just step that iteration. close releases the iteration and the sequence before the parent
 * closes. getSortType derives the advertised output order from the first ORDER BY clause only.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Throwables;

import java.util.List;

/**
 * <p>Materializes its entire input.  Once materialization is finished, the data is returned in sorted order.</p>
 */
final class OrderOp extends AbstractUnaryOperator implements OrderByOperator {

	/**
	 * The factory for the builders creating a {@link SolutionSequence} for storing the sorted results
	 */
	private final SolutionSequence.BuilderFactory mBuilderFactory;

	private final List<OrderBy> mOrderBy;

	/**
	 * Null until the first sort; a non-null value is what tells computeNext that materialization
	 * has already happened.
	 */
	private Iteration<Solution, OperatorException> mResults;

    /**
     * The sequence sorted by the order by clause
     */
    private SolutionSequence mOrderedSequence;

    OrderOp(ExecutionContext theConn, Operator theArg, List<OrderBy> theOrder, SolutionSequence.BuilderFactory theBuilderFactory) {
        super(theConn, theArg, getSortType(theOrder));

        mOrderBy = theOrder;
		mBuilderFactory = theBuilderFactory;
    }

    /**
     * A null or empty list gives UNSORTED, and a first clause reading a variable binding gives
     * SortType.by that binding name. Any other first clause gives EXPRESSION, even if later
     * clauses are plain variables.
     */
    static SortType getSortType(final List<OrderBy> theOrder) {
        SortType aSortType;

        if (theOrder == null || theOrder.isEmpty()) {
            aSortType = SortType.UNSORTED;
        }
        else {

            ValueProvider aFirstClauseProvider = theOrder.get(0).getProvider();
            if (aFirstClauseProvider instanceof VarBindingProvider) {
                aSortType = SortType.by(((VarBindingProvider) aFirstClauseProvider).getBindingName());
            }
            else {
                aSortType = SortType.EXPRESSION;
            }
        }

        return aSortType;
    }

    @Override
    public void close() throws OperatorException {
        // cleanup runs first, and the finally makes sure super.close still runs if releasing the
        // buffered results throws.
        try {
            cleanup();
        }
        finally {
            super.close();
        }
    }

    private void cleanup() throws OperatorException {
        CloseableCloser aCloser = CloseableCloser.create();

        // Both fields are registered even when null, as they are before the first computeNext or
        // after an earlier close.
        aCloser.register(mResults);
        aCloser.register(mOrderedSequence);

        try {
            aCloser.close();
        }
        catch (Exception e) {
            // An OperatorException is rethrown as is; any other failure is wrapped in a new
            // OperatorException.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            // The fields are cleared in finally, so a repeated close finds nothing left to close.
            mResults = null;
            mOrderedSequence = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
		StringBuilder aBy = new StringBuilder();

		for (OrderBy aOrderBy : mOrderBy) {
			if (aBy.length() > 0) {
				aBy.append(", ");
			}

			// Only ascending clauses get the ASC( ) wrapper. For example, ascending a then
			// descending b prints Order(ASC(a), b), where a and b are the providers' own text.
			if (aOrderBy.isAscending()) {
				aBy.append("ASC(");
			}

			aBy.append(aOrderBy.getProvider().toString());

			if (aOrderBy.isAscending()) {
				aBy.append(")");
			}
		}


		return "Order(" + aBy + ")";
    }

    private boolean _hasNext() throws OperatorException {
        // Before the sort, the argument still has input; after it, the argument is drained and
        // only mResults can supply rows.
        return getArg().hasNext() || mResults != null && mResults.hasNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        // An empty input ends here without ever building a sequence.
        if (!_hasNext()) {
            return endOfData();
        }

        if (mResults == null) {
            // This is the first call, we need to materialize the results
            sort();

            // The built sequence can be empty, so hasNext is checked again.
            return mResults.hasNext() ? mResults.next(): endOfData();

        }
        else {
            return mResults.next();
        }
    }

    private void sort() throws OperatorException {

    	SolutionSequence.Builder aBuilder = mBuilderFactory.get();

        try {
        	while (getArg().hasNext()) {
        		// Each solution is copied before it is stored, so the buffer holds its own
        		// instances rather than the object the argument returned.
        		aBuilder.add(getArg().next().copy());
        	}

        	mOrderedSequence = aBuilder.build();
	        mResults = mOrderedSequence.iteration();
        }
        finally {
        	// The builder is closed even if reading the input or building fails; after such a
        	// failure mResults stays null.
        	aBuilder.close();
        }
    }
}
