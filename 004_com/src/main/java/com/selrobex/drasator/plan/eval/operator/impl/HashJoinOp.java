package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.CardinalityFeedbackOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory inner or left outer hash join.
 * <p>
 * During the first call on a {@link #next()}, this operator will 'lazily' load its
 * right hand side into a {@link SolutionTable}. When this operator is closed, it will close the
 * left and right hand side operators as well as any table constructed.
 * <p>
 * The join semantics follow those from a typical inner/outer hash join.  For inner joins, solutions
 * from the left hand side are joined with each matching solution in the table.
 * For left outer joins, the same as inner join, except solutions from the left hand side are returned
 * unchanged as part of the result if there are no solutions in the right hand side that match the left hand side
 * after applying the join constraint.
 */
public class HashJoinOp extends AbstractHashJoinOp implements CardinalityFeedbackOperator {
    private static final Logger LOGGER = LoggerFactory.getLogger(HashJoinOp.class);

    /**
     * Internal enumeration to represent the different states that this operator can be in
     * during its execution.
     */
    private enum HashState { INIT, MOVE, CROSS, OUTER, DONE }

    /**
     * The current state of this hash iterator.
     */
    private HashState mState = HashState.INIT;

    /**
     * The join key
     */
    private final int mJoinKey;

    /**
     * The table of solutions from the RHS to iterate over when doing cross
     */
    SolutionTable mHashtable = null;

    /**
     * Set to true if the LHS solution was joined with at least one item in the RHS
     */
    private boolean mLeftJoined = false;

    /**
     * A solution iterator over the hashtable for a given join key
     */
    private CloseableIterator<Solution> mTableSolutions;

    /**
     * Solution from the LHS to join.
     */
    private Solution mLeftHead = null;

    private final PlanNode mRightNode;

    public HashJoinOp(ExecutionContext theExecutionContext,
                      Operator theLeft,
                      Operator theRight,
                      PlanNode theRightNode,
                      boolean theOuter,
                      Expression theCondition,
                      int theJoinKey,
                      int[] theCommonVars,
                      SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        super(theExecutionContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory);
        mJoinKey = theJoinKey;
        mRightNode = theRightNode;
    }

    public HashJoinOp(ExecutionContext theExecutionContext,
                      Operator theLeft,
                      Operator theRight,
                      boolean theOuter,
                      Expression theCondition,
                      int theJoinKey,
                      int[] theCommonVars,
                      SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        // This form has no right plan node, so no cardinality feedback is sent.
        this(theExecutionContext,
             theLeft,
             theRight,
             null,
             theOuter,
             theCondition,
             theJoinKey,
             theCommonVars,
             theBuilderFactory);
    }

    @Override
    public final void close() throws OperatorException {
        // The iterator and table are released even if closing the inputs throws.
        try {
            super.close();
        }
        finally {
            cleanup();
        }
    }

    private void cleanup() throws OperatorException {
        try {
            // The nested finally closes the table even if closing the iterator fails. The fields
            // are nulled afterwards so a later close does nothing.
            try {
                if (mTableSolutions != null) {
                    mTableSolutions.close();
                }
            }
            finally {
                if (mHashtable != null) {
                    mHashtable.close();
                }
            }
        }
        catch (Exception e) {
            // An OperatorException is rethrown as is; any other exception is wrapped.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
        finally {
            mHashtable = null;
            mTableSolutions = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "HashJoin(" + "keys=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        Solution aResult = null;
        // Each handler returns null to mean "state changed, go round again". _init's return value
        // is ignored: when it ends the join it sets DONE, and the next pass returns endOfData.
        do {
            switch (mState) {
                case INIT:
                    _init();
                    break;
                case OUTER:
                    aResult = _nextOuter();
                    break;
                case CROSS:
                    aResult = _nextCross();
                    break;
                case MOVE:
                    aResult = _nextLeft();
                    break;
                case DONE:
                    return endOfData();
            }
        }
        while (aResult == null);

        return aResult;
    }

    private Solution _nextOuter() throws OperatorException {
        Solution aTmp;

        aTmp = mLeftHead;
        mState = HashState.MOVE;
        mLeftHead = null;
        // OUTER runs once per left solution. It emits that solution unchanged only if no table
        // entry joined with it, then clears the head so MOVE reads the next left solution.
        return !mLeftJoined ? aTmp : null;
    }

    private Solution _nextCross() throws OperatorException {
        while (mTableSolutions.hasNext()) {
            Solution aEntry = mTableSolutions.next();
            Solution aJoined = join(mLeftHead, aEntry);
            if (aJoined != null) {
                mLeftJoined = true;
                return aJoined;
            }
        }

        // finished with the table solutions for the current left solution.  move ahead.
        mTableSolutions.close();
        // Inner joins drop the head now. Outer joins keep it so OUTER can decide whether to emit
        // it unjoined.
        if (!mIsOuter) {
            mLeftHead = null;
            mState = HashState.MOVE;
        }
        else {
            mState = HashState.OUTER;
        }

        return null;
    }

    private Solution _nextLeft() throws OperatorException {
        // A non-null head is a left solution that has not been looked up yet, whether it came from
        // the read below or from computeSkipTo.
        while (mLeftHead != null || mLeft.hasNext()) {
            if (mLeftHead != null) {
                // do a lookup on hash table

                mTableSolutions = mHashtable.lookup(mLeftHead);

                if (mTableSolutions.hasNext()) {
                    mState = HashState.CROSS;
                    return null;
                }

                // no solutions with this join key
                mTableSolutions.close();
                if (isOuter()) {
                    mState = HashState.OUTER;
                    return null;
                }
            }

            // Checked again because the loop may have been entered only because a head was
            // pending.
            if (!mLeft.hasNext()) {
                break;
            }

            mLeftHead = mLeft.next();
            mLeftJoined = false;
        }

        // The left side is exhausted, so the join ends here.
        return endOfHash();
    }

    private Solution _init() throws OperatorException {
        mLeftHead = null;
        mLeftJoined = false;
        mTableSolutions = null;

        // Build the hash table once.
        if (mHashtable == null) {
            // The table is built at most once. performReset returns to INIT, but mHashtable is
            // cleared only in cleanup, so a reset reuses the existing table.
            buildHashTable();
        }

        // With an empty table an inner join can produce nothing, so the left side is never read.
        // An outer join must still emit every left solution.
        mState = HashState.MOVE;

        // optimization: If we're not doing left joins we don't need to read the
        // lhs if the rhs table is empty.
        return (mHashtable.isEmpty() && !isOuter()) ? endOfHash() : null;
    }

    private Solution endOfHash() throws OperatorException {
        mState = HashState.DONE;
        return endOfData();
    }

    protected void buildHashTable() throws OperatorException {
        // 'Hash' phase, read in all of the solutions from the RHS into the solution table
        Timer hashTimer = null;

        if (LOGGER.isDebugEnabled()) {
            hashTimer = new Timer();
            hashTimer.start();
        }
        long aCardinality;
        // The builder is closed even if reading the right side fails. The built table outlives the
        // builder.
        try (SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get(this)) {
            aCardinality = addAll(aBuilder);
            mHashtable = aBuilder.build();
        }

        if (LOGGER.isDebugEnabled()) {
            hashTimer.stop();
            LOGGER.debug("{} solutions added to hashtable in {} ms", mHashtable.size(), hashTimer.getTotal());
        }

        // Cardinality is reported only when a right plan node was given. The shorter constructor
        // passes null.
        if (mRightNode != null) {
            mExecutionContext.getCardinalityNotifier().notify(aCardinality, mRightNode);
        }
    }

    /**
     * Add all solutions to the builder, and return how many solutions were added
     *
     * @param theBuilder the builder to add to
     * @return the number of solutions added
     */
    private long addAll(SolutionSequence.Builder theBuilder) {
        // Either branch returns the number of right solutions added, which becomes the reported
        // cardinality.
        if (mRightNode != null && mExecutionContext.getCardinalityNotifier().hasListeners()) {
            return SolutionSequences.addAll(theBuilder, mRight);
        }
        else {
            mRight.forEachRemaining(theBuilder::add);
            return theBuilder.size();
        }
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // Since this algorithm will 'hash' the entire rhs first, there is very little benefit
        // to taking a skipping approach on the right, since the results will need
        // to be computed anyway.  Only the LHS will be able to really skip in this case.
        if (mState == HashState.INIT) {
            // Skipping from INIT may end at once when the table is empty and the join is inner.
            _init();

            if (mState == HashState.DONE) {
                return endOfData();
            }
        }
        else if (mState == HashState.CROSS) {
            // The table iterator for the left solution being skipped past is abandoned.
            mTableSolutions.close();
        }

        // The skipped-to left solution becomes the pending head, and MOVE then looks it up in the
        // table.
        mLeftHead = mLeft.skipTo(theSoln);
        mLeftJoined = false;
        mState = HashState.MOVE;

        return computeNext();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        mState = HashState.INIT;
    }
}
