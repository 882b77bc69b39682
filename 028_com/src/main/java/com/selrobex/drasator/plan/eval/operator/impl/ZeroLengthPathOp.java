/*
 * Evaluates a zero-length property path step, where the path start and path end must bind to the
 * same value. The operator builds a child operator on the first computeNext or computeSkipTo call
 * and then hands iteration, skipping and reset to it. The child is chosen from which ends are
 * constants. Two different constants give no results, and one constant binds the other end's
 * variable to it. Otherwise the inner ZeroPath copies each start value into the end variable. Each
 * identity pair produced is added to the caller-supplied visited set.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

final class ZeroLengthPathOp extends AbstractPropertyPathOperator {

    /**
     * Stays null until the first computeNext or computeSkipTo, so close and performReset must
     * check it before use.
     */
    private Operator mChildOperator;

    private final LongSet mFilteredValues;

    /**
     * Shared with the caller, who sees every identity pair this operator yields as a UnaryCount
     * whose two values are equal.
     */
    private final Set<UnaryCount> mVisited;

    ZeroLengthPathOp(final ExecutionContext theIndex,
                         final PlanNode thePathExpr,
                         final long theMinLength,
                         final QueryTerm thePathStart,
                         final QueryTerm thePathEnd,
                         final QueryTerm theContext,
                         final long[] theActiveGraph,
                         final LongSet theFilteredValues,
                         final PlanVarInfo theInfo,
                         final Set<UnaryCount> theVisited,
                         final Solution theTemplateSolution) {
        super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, SortType.UNSORTED, theInfo, theTemplateSolution);
        mFilteredValues = theFilteredValues;
        mVisited = theVisited;
    }

    @Override
    public PlanNode getPath() {
        // A zero-length step reports the empty path expression.
        return PlanNodes.empty();
    }

    @Override
    public void close() throws OperatorException {
        super.close();

        if (mChildOperator != null) {
            mChildOperator.close();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        if (mChildOperator == null) {
            // Built lazily, so computeNext and computeSkipTo share one child whichever is called
            // first.
            mChildOperator = zeroLengthPath();
        }

        if (mChildOperator.hasNext()) {
            return mChildOperator.next();
        }
        else {
            return endOfData();
        }
    }

    @Override
    protected void performReset() throws OperatorException {
        if (mChildOperator != null) {
            // If no child exists yet, nothing needs resetting: the next call builds a fresh one.
            mChildOperator.reset();
        }
    }

    private Operator zeroLengthPath() {
        // Example: start constant 5 and end constant 7 can never match, so EmptyOp is returned.
        // Equal constants do not take this branch and reach ZeroPath.
        if (getPathStart().isConstant() && getPathEnd().isConstant() && getPathStart().getIndex() != getPathEnd().getIndex()) {
            return new EmptyOp(mExecutionContext);
        }

        if (getPathStart().isConstant() && !getPathEnd().isConstant()) {
            mVisited.add(UnaryCounts.create(getPathStart().getIndex(), getPathStart().getIndex()));

            // This mutates the shared template solution. With start constant 5 and end variable
            // ?x, the single result binds ?x to 5.
            mTemplateSolution.set(getPathEnd().getName(), getPathStart().getIndex());

            return new SingletonOp(mTemplateSolution);
        }

        if (!getPathStart().isConstant() && getPathEnd().isConstant()) {
            mVisited.add(UnaryCounts.create(getPathEnd().getIndex(), getPathEnd().getIndex()));

            mTemplateSolution.set(getPathStart().getName(), getPathEnd().getIndex());

            return new SingletonOp(mTemplateSolution);
        }
        // Reached when both ends are variables, or both are constants with the same index.
        return new ZeroPath(mExecutionContext);
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        if (mChildOperator == null) {
            mChildOperator = zeroLengthPath();
        }

        return mChildOperator.skipTo(theSoln);
    }

    /**
     * The base AbstractTopOp enumerates solutions for the start term, seeded from the template
     * solution. process then makes each one a zero-length match.
     */
    private class ZeroPath extends AbstractTopOp {
        private final int mPathStartVar;
        private final int mPathEndVar;
        private final int mContextVar;

        private ZeroPath(final ExecutionContext theIndex) {
            super(theIndex, ZeroLengthPathOp.this.getPathStart(), ZeroLengthPathOp.this.getContext(), ZeroLengthPathOp.this.getActiveGraph(),
                  new SingletonOp(ZeroLengthPathOp.this.mTemplateSolution), ZeroLengthPathOp.this.mFilteredValues);
            mPathStartVar = ZeroLengthPathOp.this.getPathStart().getName();
            mPathEndVar = ZeroLengthPathOp.this.getPathEnd().getName();
            // -1 marks that there is no context variable, so process records -1 as the context.
            mContextVar = ZeroLengthPathOp.this.getContext() == null
                          ? -1
                          : ZeroLengthPathOp.this.getContext().getName();
        }

        @Override
        public String toString() {
            return "ZeroLengthPath";
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            return process(super.computeNext());
        }


        /**
         * A null solution passes straight through as end of data. Example: start bound to 42 with
         * no context sets end to 42 and records (42, 42, -1) as visited.
         */
        private Solution process(final Solution aSoln) {
            if (aSoln != null) {
                final long aValue = aSoln.get(mPathStartVar);

                aSoln.set(mPathEndVar, aValue);

                final long aContext = mContextVar >= 0 ? aSoln.get(mContextVar) : -1L;

                ZeroLengthPathOp.this.mVisited.add(UnaryCounts.create(aValue, aValue, aContext));
            }
            return aSoln;
        }

        @Override
        public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
            // Skipped-to solutions get the same end binding and visited record as those from
            // computeNext.
            return process(super.computeSkipTo(theSoln));
        }

        @Override
        public void accept(final OperatorVisitor theVisitor) {
            // not visited
        }
    }
}
