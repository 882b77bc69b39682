/*
 * Reads the entire argument on the first computeNext and copies every solution with non-zero
 * multiplicity into one SolutionTable. It then returns the table's rows through its iteration.
 * Unlike the sorted variants, it needs no input order, but all input is held in the table before
 * the first result is returned. Resources are released by cleanup once the rows run out, or by
 * close, whichever comes first.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.base.Throwables;

import java.util.Collection;

final class GroupifyUnsortedOp extends GroupifyAbstractOp {

	/**
	 * Null means the table has not been built yet; computeNext builds it lazily on its first call.
	 */
	private Iteration<Solution, OperatorException> mIter = null;
    private SolutionTable mHashtable;
    private SolutionTable.SolutionTableBuilderFactory mTableBuilderFactory;

    GroupifyUnsortedOp(ExecutionContext theExecutionContext, Operator theArg, Collection<Integer> theVars,
                       SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
        super(theExecutionContext, theArg, theVars);
        mTableBuilderFactory = theBuilderFactory;
    }

    @Override
    public void close() throws OperatorException {
        try {
            cleanup();
        }
        finally {
            super.close();
        }
    }

	private void cleanup() throws OperatorException {
	    CloseableCloser aCloser = CloseableCloser.create();
	    aCloser.register(mIter);
        aCloser.register(mHashtable);
        try {
            aCloser.close();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
	    finally {
	        mIter = null;
	        mHashtable = null;
	    }
	}

    @Override
    protected Solution computeNext() throws OperatorException {
        if(mIter==null) {
            mIter = groupify();
        }
        if(!mIter.hasNext()) {
            // Release the iteration and table as soon as results run out, rather than waiting for
            // close.
            cleanup();
            return endOfData();
        }
        return mIter.next();
    }

    private Iteration<Solution, OperatorException> groupify() throws OperatorException {
        Operator aArg = getArg();

        // An empty argument yields an empty table, so computeNext ends on its first call.
        if(!aArg.hasNext()) {
            mHashtable = SolutionTables.empty();
            return mHashtable.iteration();
        }

        SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get();
        try {
            while (aArg.hasNext()) {
                Solution aSoln = aArg.next();
                // Zero-multiplicity solutions contribute nothing to the groups and are skipped.
                if (aSoln.getMultiplicity() == 0) {
                    continue;
                }
                aBuilder.add(aSoln.copy());
            }
            mHashtable = aBuilder.build();
        }
        finally {
            // The builder is closed even if build throws; mHashtable then stays unset.
            aBuilder.close();
        }
        return mHashtable.iteration();
    }

    @Override
    public String toString() {
        return "Groupify(unsorted)";
    }
}
