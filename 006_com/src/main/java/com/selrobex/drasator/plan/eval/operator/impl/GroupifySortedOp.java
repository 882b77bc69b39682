/*
 * Groups sorted input one run at a time. For each run of consecutive solutions with an equal
 * mSortVar value, it copies them into a SolutionTable from the builder factory, then returns that
 * table's rows through its iteration before building the next run's table. At most one group's
 * table and iteration are held at once. Both close and the end of input release them through
 * cleanup, which nulls the fields even if closing fails.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.base.Throwables;

import java.util.Collection;

final class GroupifySortedOp extends GroupifyAbstractOp {

    private final SolutionTable.SolutionTableBuilderFactory mBuilderFactory;

    /**
     * Starts as an empty iteration, so the first computeNext finds nothing pending and builds the
     * first group.
     */
    private Iteration<Solution, OperatorException> mIter = Iterations.emptyIteration();

    private SolutionTable mHash;

    GroupifySortedOp(ExecutionContext theIndex, Operator theArg, Collection<Integer> theVars,
                     SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
        super(theIndex, theArg, theVars);
        mBuilderFactory = theBuilderFactory;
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

        aCloser.register(mHash);
        aCloser.register(mIter);
        try {
            aCloser.close();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            mHash = null;
            mIter = null;
        }
    }

    private boolean _hasNext() throws OperatorException {
        // More output exists while the argument has unread solutions or the current group still
        // has rows to return.
        return getArg().hasNext() || mIter.hasNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if(!_hasNext()) {
            return endOfData();
        }

        // Current group drained: release its iteration and table before building the next, so only
        // one group's table is open.
        if(!mIter.hasNext()) {
            Iterations.closeQuietly(mIter);
            if(mHash != null) {
                mHash.close();
            }
            mHash = groupify();
            mIter = mHash.iteration();
            // An empty table means groupify found no first solution; release resources and end
            // instead of returning nothing.
            if(!mIter.hasNext()) {
                cleanup();
                return endOfData();
            }
        }
        return mIter.next();
    }

    private SolutionTable groupify() throws OperatorException {
        Operator aArg = getArg();
        Solution aSoln = getFirstSolution(aArg);
        if(aSoln == null) {
            return SolutionTables.empty();
        }
        SolutionTable.SolutionTableBuilder aBuilder = mBuilderFactory.get();
        try {
            // The table holds copies rather than the argument's own solution objects.
            aBuilder.add(aSoln.copy());
            long aSortedValue = aSoln.get(mSortVar);
            while(aArg.hasNext()) {
                aSoln = aArg.peek();
                // A zero-multiplicity solution inside a run is consumed and dropped without ending
                // the group.
                if(aSoln.getMultiplicity() == 0) {
                    aArg.next();
                    continue;
                }
                // The first solution with a different sort value is left unconsumed so it begins
                // the next group.
                if(aSoln.get(mSortVar) != aSortedValue) {
                    break;
                }
                aBuilder.add(aSoln.copy());
                aArg.next();
            }
            return aBuilder.build();
        }
        finally {
            // Builder is closed whether build succeeds or throws.
            aBuilder.close();
        }
    }

    @Override
    public String toString() {
        return "Groupify(sorted)";
    }
}
