package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.HashSetMutableSolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A {@link Operator} wrapper that joins two {@link Operator}s on a hashtable.  This implementation builds the hashtable on the
 * left branch and iterates over the right branch.
 * <p>
 * It also adds expressions (constraints on value) which get applied after the compatibility check.
 * <p>
 * Note the cleanup logic for this {@link Operator}.  Upon completion, it will clean up the child iterators to free their resources.  This
 * could potentially be expensive.  If however, your algorithm is not going to iterate all the way through this {@link Operator}, you
 * should ensure that the {@link #close()} method is called
 * </p>
 * <p>
 * Why use a left-hashed implemenation over the right?  In general, this will be true if the right branch is much larger than the
 * left branch.  By building the hashtable on the smaller side (the left) we can reduce our memory consumption.
 *
 */
final class RightHashedOuterJoinOp extends AbstractHashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(RightHashedOuterJoinOp.class);

    private int mJoinKey;

    private SolutionTable hash = null;

    private Iteration<Solution, OperatorException> iter;
    private Iteration<Solution, OperatorException> outerIter;

    private boolean hasNext = true;

    private Operator hashOp;
    private Operator iterOp;

    private Solution iterOpSoln;

    /**
     * This records hash-side rows that joined at least once, and the outer phase emits only rows
     * absent from it. build() returns this same live set, not a copy.
     */
    private SolutionSequence.Builder mJoined = new SolutionSequence.Builder() {
        private final HashSetMutableSolutionSequence mSequence = new HashSetMutableSolutionSequence();

        @Override
        public SolutionSequence.Builder add(Solution theSolution) throws OperatorException {
            mSequence.add(theSolution);

            return this;
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            return mSequence;
        }

        @Override
        public void close() throws OperatorException {}
    };

    private SolutionSequence mSequence;

    /**
     * Create a new {@link Operator} that implements a join on a hash table.
     *  @param theContext the context of the execution
     * @param theLeft left branch
     * @param theRight right branch
     * @param theOuter is this an optional join? (left join)
     * @param theCondition an optional condition to apply after the compatibility check
     * @param theJoinKey the column to key the join on
     * @param theCommonVars the variables which are common to the two operators to join (those which need to be compatible)
     * @param theBuilderFactory a concrete implementation of a solution table
     */
    RightHashedOuterJoinOp(ExecutionContext theContext, Operator theLeft, Operator theRight, boolean theOuter, Expression theCondition, int theJoinKey, int[] theCommonVars, SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
        super(theContext, theLeft, theRight, theOuter, theCondition, theCommonVars, theBuilderFactory);

        mJoinKey = theJoinKey;

        // The table is built from the left operand, and the right operand is streamed against it.
        hashOp = mLeft;
        iterOp = mRight;
    }

    @Override
    public void close() throws OperatorException {
        // super.close() runs in finally, so the parent still releases its resources when cleanup
        // throws.
        try {
            cleanup();
        } finally {
            super.close();
        }
    }

    private void cleanup() throws OperatorException {
        CloseableCloser aCloser = CloseableCloser.create();

        // The iterators are closed before the table they read from.
        Iterations.closeQuietly(iter);
        Iterations.closeQuietly(outerIter);

        aCloser.register(hash);
        aCloser.register(mSequence);
        aCloser.register(mJoined);

        try {
            aCloser.close();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, OperatorException.class);

            throw new OperatorException(e);
        } finally {
            // These fields are cleared even on failure, so cleanup from computeNext followed by
            // close() does not close the same objects twice.
            hash = null;
            mSequence = null;
            mJoined = null;

            iter = null;
            outerIter = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "RightOuterHashJoin(keys=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition == null ? "" : ", " + mCondition) + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Once this is false, every later call ends at once. The outer phase sets it back to true
        // to keep being re-entered.
        if (!hasNext) {
            return endOfData();
        }

        // The table is built on the first call and fully drains the left operand.
        if (hash == null) {
            buildHashTable();
        }
        if (iter == null || !iter.hasNext()) {
            if(outerIter == null) {
                // we establish the next iteration op to get an iterator on the hashtable to match the rows of it
                hasNext = _next();
            }
        }
        while (iter != null && iter.hasNext()) {
            Solution aEntry = iter.next();

            // mSolution is one shared instance, so the returned solution is overwritten by the
            // next join.
            boolean canJoin = mSolution.join(aEntry, iterOpSoln);

            // The condition is evaluated only when mIsOuter is set. Otherwise any compatible pair
            // is returned.
            if (canJoin && (!mIsOuter || mCondition == null || canAdd(mSolution))) {
                if (mIsOuter) {
                    // Only the hash-side row is recorded, which keeps it out of the unmatched rows
                    // emitted later.
                    mJoined.add(aEntry);
                }

                return mSolution;
            }

            // the next hashtable element matching to that row from iterOp
            if (iter != null && iter.hasNext()) {
                continue;
            }

            // the next row from iterOp
            hasNext = _next();

            // retry from the top of the loop
        }
        // At this point the right side is exhausted. One pass over the whole table now emits left
        // rows that never joined.
        if (mIsOuter && !hasNext) {
            if (outerIter == null) {
                // iterate the hashtable to return the rows that were never joined
                outerIter = hash.iteration();
                // set it to true again temporarily, so we can process rows
                hasNext = true;
                mSequence = mJoined.build();
                // will be set to false below
            }
        }
        if(mIsOuter && outerIter != null) {
            hasNext = true;
            // Unmatched rows are returned as stored in the table.
            while(outerIter.hasNext()) {
                Solution aSoln = outerIter.next();
                if(!mSequence.contains(aSoln)) {
                    // found one to return
                    return aSoln;
                }
            }
            // outerIter is done
            hasNext = false;
        }

        // This is reached once all output is produced and frees resources without waiting for
        // close().
        cleanup();
        return endOfData();
    }

    private void buildHashTable() throws OperatorException {
        SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get();

        while (hashOp.hasNext()) {
            Solution aSoln = hashOp.next();

            // Rows with multiplicity 0 contribute nothing, so they stay out of the table.
            if (aSoln.getMultiplicity() == 0L) {
                continue;
            }

            // copy this, we need it
            aSoln = aSoln.copy();

            // key the solution on the join column
            final long theKey = aSoln.get(mJoinKey);
            // The value of the join column becomes the row's key in the table.
            aSoln.setValue(theKey);

            aBuilder.add(aSoln);
        }

        // close the builder and catch any errors
        try {
            hash = aBuilder.build();
        } finally {
            // The builder is closed even if build() throws. A close failure is only logged, so it
            // cannot hide the build result.
            try {
                aBuilder.close();
            } catch (Exception e) {
                LOGGER.debug("There was an unexpected error closing the builder", e);
            }
        }

        // An empty left side yields no output at all, for both inner and outer joins.
        hasNext = hash.size() > 0L;
    }

    private boolean _next() throws OperatorException {
        // Right rows with no compatible table row are skipped and never emitted. The method
        // returns false only when the right side runs out.
        do {
            Solution aSoln = null;

            if (iterOp.hasNext()) {
                aSoln = iterOp.next();
            } else {
                return false;
            }

            if (iter != null) {
                // The previous candidate iteration is closed before it is replaced.
                iter.close();
            }

            // find the compatible solutions in the hashtable to iterate over
            iter = hash.compatibleWith(aSoln);

            if (iter != null && iter.hasNext()) {
                iterOpSoln = aSoln;

                return true;
            }
        } while (true);
    }

    public Solution skipTo(Solution theSoln, SolutionComparator theComparator) throws OperatorException {
        while (hasNext()) {
            Solution aSoln = next();

            // A solution with multiplicity 0 or less is skipped, and the scan continues.
            if(aSoln.getMultiplicity() <= 0) {
                continue;
            }

            if (theComparator.compare(aSoln, theSoln) >= 0) {
                return aSoln;
            }
        }

        return endOfData();
    }
}
