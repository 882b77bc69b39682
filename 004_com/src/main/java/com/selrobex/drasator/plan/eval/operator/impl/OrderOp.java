/*
 * Orders its argument by draining it into a SolutionSequence from the injected builder factory,
 * then iterating that sequence; the ordering itself is left to the builder. The sequence is built
 * once and kept across resets. A reset only closes the current iterator, and the next computeNext
 * opens a fresh iterator over the same sequence. close releases both the iterator and the sequence
 * before closing the operator itself.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Throwables;

import java.util.List;

/**
 * An ordering operation for in memory results.
 */
final class OrderOp extends AbstractUnaryOperator implements OrderByOperator {

    /**
     * The order by clause
     */
    private final java.util.List<OrderBy> mOrderBy;

    /**
     * The results
     */
    private CloseableIterator<Solution> mResults;

    /**
     * Data structure for holding ordered input sequence
     */
    private SolutionSequence mOrderedSequence;
    
    private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

    OrderOp(final ExecutionContext theConn, final Operator theArg, final java.util.List<OrderBy> theOrder, final SolutionSequence.BuilderFactory<?> theBuilderFactory) {
        super(theConn, theArg, getSortType(theOrder));
        mOrderBy = theOrder;
        mBuilderFactory = theBuilderFactory;
    }

    /**
     * The sort type.  If the order is null or empty, the results are unsorted.
     *
     * @param theOrder   the order
     * @return           the sort type
     */
    static SortType getSortType(final List<OrderBy> theOrder) {
        // Also used by OrderLimitOffset to derive its sort type.
        if (theOrder == null || theOrder.isEmpty()) {
            return SortType.UNSORTED;
        }

        // trivially, this is always orderable by an expression, so run with it
        return SortType.EXPRESSION;
    }

    @Override
    public void close() throws OperatorException {
    	try {
    		// The finally makes super.close run even when cleanup fails.
    		cleanup();
    	} finally {
    		super.close();	
    	}    
    }
    
    private void cleanup() throws OperatorException {
    	try {
    		// The inner finally closes the sequence even when closing the iterator throws.
    		try {
    			if (mResults != null) mResults.close();
    		} finally {
    			if (mOrderedSequence != null) {
    				mOrderedSequence.close();
    			}
    		}
    	} catch (Exception e) {
    		// An OperatorException propagates as it is; any other exception is wrapped in one.
    		Throwables.propagateIfInstanceOf(e, OperatorException.class);
    		throw new OperatorException(e);
    	} finally {
    		// Both fields are nulled whatever happened, so nothing already closed is reused.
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

        return mResults.next();
    }

    private void sort() throws OperatorException {
    	if (mOrderedSequence == null) {
    		// try-with-resources closes the builder once the sequence is built or draining fails.
    		try (final SolutionSequence.Builder aBuilder = mBuilderFactory.get(this)) {
    			// Consumes the whole argument before the first solution is returned.
    			mArg.forEachRemaining(aBuilder::add);
    			mOrderedSequence = aBuilder.build();
    		}
    	}
		// Runs on every pass, including after a reset when the sequence already exists.
		mResults = mOrderedSequence.iterator();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        try {
    		// Closes only the iterator; the built sequence stays for the next pass.
    		if (mResults != null) mResults.close();
    	} finally {
    		mResults = null;	
    	}
    }
}
