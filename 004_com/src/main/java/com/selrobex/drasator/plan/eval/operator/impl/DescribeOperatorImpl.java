/*
 * Turns each input solution into the statements that describe the resources bound in it. Each
 * input from the argument is copied into a reusable buffer, and its slots are scanned in order.
 * Each slot whose ID maps to a Resource is passed to the DescribeStrategy, which returns a stream
 * of statements. Each statement becomes one output row of subject, predicate, object and, when a
 * context variable is given, context. mCurrSolution and mIndex track the scan position, and
 * mDescribeStatements and mIter hold the one open stream. Pending statements are always drained
 * before the scan moves on.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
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
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

final class DescribeOperatorImpl extends AbstractUnaryOperator implements DescribeOperator {

    private final QueryFactory mQueryFactory;

    private final Dataset mQueryDataset;

    private Stream<Statement> mDescribeStatements = Stream.empty();

    private Iterator<Statement> mIter = Collections.emptyIterator();

    private Solution mSolution;

    private Solution mCurrSolution;

    private int mIndex;

    private final DescribeStrategy mStrategy;

    private final int mSubject;

    private final int mPredicate;

    private final int mObject;

    private final int mContext;

    private final int mSolutionSize;

    DescribeOperatorImpl(final ExecutionContext theIndex, final Operator theArg, final DescribeStrategy theStrategy, final int theSubj, final int thePred, final int theObj, final int theContext, final PlanVarInfo theInfo) {
        super(theIndex, theArg);

        // The cached active graph's default and named graphs are copied into a Dataset, which the
        // describe queries then run against.
        QueryDataset aDataset = theIndex.getCachedActiveGraph().getQueryDataset();
        mQueryFactory = new DefaultQueryFactory(theIndex.getConnection(), theIndex.getServiceRegistry(), theIndex.getOptions(), theIndex.getMemoryContext());
        mQueryDataset = Datasets.builder()
                .defaultGraphs(aDataset.getDefaultGraphs())
                .namedGraphs(aDataset.getNamedGraphs())
                .build();
        mStrategy = theStrategy;
        mSubject = theSubj;
        mPredicate = thePred;
        mObject = theObj;
        mContext = theContext;

        // The output row holds only the three or four statement variables; the context variable is
        // added only when theContext is zero or more.
        mSolution = theIndex.getSolutionFactory().variables(theContext >= 0 ? Arrays.asList(theSubj, thePred, theObj, theContext) : Arrays.asList(theSubj, thePred, theObj)).newSolution();
        // Sets the size of the buffer that input solutions are copied into: one more than the
        // plan's variable count.
        mSolutionSize = theInfo.getNumVariables() + 1;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        // Keeps going while statements are pending, slots remain in the current input, or the
        // argument has more input; when none holds, the operator ends.
        while (mIter.hasNext() || (mCurrSolution != null && mIndex < mCurrSolution.size()) || mArg.hasNext()) {
            if (mIter.hasNext()) {
                // The same mSolution object is overwritten and returned for every statement, so a
                // caller must copy it before asking for the next row.
                return setSolution(mIter.next());
            }
            else if (mCurrSolution == null || mIndex >= mCurrSolution.size() || !currHasNext()) {
                checkCanceled();

                // Pulls input solutions until one has at least one bound Resource; inputs with
                // none produce no output at all.
                while (mArg.hasNext()) {
                    Solution aSoln = mArg.next();

                    if (mCurrSolution == null) {
                        // The buffer is created lazily and then reused for every input.
                        mCurrSolution = new ArraySolution(mSolutionSize);
                    }

                    Solutions.copy(mCurrSolution, aSoln);

                    // Multiplicity is set after the copy so the buffer carries the input's
                    // multiplicity.
                    mCurrSolution.setMultiplicity(aSoln.getMultiplicity());

                    // The scan restarts at slot 0 for each new input.
                    mIndex = 0;

                    if (currHasNext()) {
                        break;
                    }
                }
            }
        }

        return endOfData();
    }

    private boolean currHasNext() throws OperatorException {
        // Scans onward from mIndex, so slots already handled for this input are never visited
        // again.
        for (int i = mIndex; i < mCurrSolution.size(); i++) {
            long aId = mCurrSolution.get(i);

            // An ID of 0 is skipped and never looked up in the mappings.
            if (aId == 0) {
                continue;
            }

            // The index moves past this slot before the value is checked, so a non-Resource value
            // is also consumed and not retried.
            mIndex = i + 1;

            Value aValue = getMappings().getValue(aId);
            if (aValue instanceof Resource) {
                try {
                    // The previous stream is closed before it is replaced, so at most one describe
                    // stream is open at a time.
                    mDescribeStatements.close();
                    mDescribeStatements = mStrategy.describe(mQueryFactory, mQueryDataset, (Resource) aValue);
                    mIter = mDescribeStatements.iterator();
                    return true;
                }
                catch (DrasatorException e) {
                    // DrasatorException from the strategy is rethrown as an OperatorException,
                    // with the original as its cause.
                    throw new OperatorException("Unexpected error thrown while evaluating a DESCRIBE operator", e);
                }
            }
        }

        // No Resource remained, so mIndex is pinned to the size; computeNext then sees this input
        // as used up.
        mIndex = mCurrSolution.size();

        return false;
    }

    private Solution setSolution(final Statement theNext) throws OperatorException {
        // Each statement term is turned back into a dictionary ID through the same mappings used
        // for the input.
        mSolution.set(mSubject, getMappings().getID(theNext.subject()));
        mSolution.set(mPredicate, getMappings().getID(theNext.predicate()));
        mSolution.set(mObject, getMappings().getID(theNext.object()));
        if (mContext >= 0) {
            // A context that is the DEFAULT_GRAPH instance is written as -1L, not as a mapped ID.
            mSolution.set(mContext, theNext.context() != Values.DEFAULT_GRAPH ? getMappings().getID(theNext.context()) : -1L);
        }

        return mSolution;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        // Clears the scan state and closes the open stream, so the next call starts again from the
        // argument's first solution.
        super.performReset();

        mIndex = 0;
        mCurrSolution = null;
        mDescribeStatements.close();
        mIter = Collections.emptyIterator();
    }

    @Override
    public final void close() throws OperatorException {
        // The describe stream is closed before the base class closes the argument.
        mDescribeStatements.close();
        super.close();
    }
}
