package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * <p>
 * The interface that governs jointly iterating over pairs of equi-join key groups.
 */
interface CrossProductIterator extends CloseableIterator<Solution> {

    /**
     * Initialise the iterator, this method will be called every time a different key is joined on.
     *
     * @param theJoinKey the key value used to join the solutions on, this will be used to fix the join key in the 2 assertion
     *                   lookups.
     * @param theLeftHead the first record in the next left group, the left hand group will be lookup up on the left arguments
     *                    columns
     * @param theRightHead the first record in the next right group, the right hand group will be lookup up on the right
     *                     arguments columns
     * @throws OperatorException if there is a problem accessing the underlying data
     */
    void init(final int theJoinKey, final Solution theLeftHead, final Solution theRightHead) throws OperatorException;

    /**
     * Get the last value of the left arg, this helps with skipping left hand values
     */
    Solution lastLeft();

    /**
     * Get the last value of the right arg, this helps with skipping right hand values
     */
    Solution lastRight();

    /**
     * Base for the cross product iterators. It holds at most one pending joined solution in
     * mCurrent. Subclasses fill it in hasNext() before returning true, and next() hands it over.
     */
    abstract class BaseCrossProductIterator implements CrossProductIterator {

        Solution mCurrent = null;

        Solution mTestJoinSolution = null;

        final SolutionJoiner<?> mJoiner;

        BaseCrossProductIterator(final SolutionJoiner<?> theJoiner) {
            mJoiner = theJoiner;
        }

        /**
         * Returns the joined solution, or null when the pair does not join. Subclasses override
         * this to add extra conditions. The last attempt is always kept in mTestJoinSolution, even
         * when it was rejected.
         */
        Solution testJoin(final Solution theLeft, final Solution theRight) {
            mTestJoinSolution = mJoiner.join(theLeft, theRight);
            return mTestJoinSolution;
        }

        /**
         * Does not call hasNext() itself. Calling next() without a preceding true hasNext()
         * returns null, and calling it twice in a row returns null the second time.
         */
        @Override
        public Solution next() throws OperatorException {
            Solution aTmp = mCurrent;

            // Clearing the slot makes the following hasNext() search for a new pair instead of
            // returning the same solution again.
            mCurrent = null;

            return aTmp;
        }
    }

    /**
     * When theSpool is false, theBuilderFactory is not used. The non-spooling variant reads the
     * right group only once.
     */
    public static CrossProductIterator inner(final Operator theLeft, final Operator theRight, final SolutionJoiner<?> theJoiner, final SolutionSequence.BuilderFactory<?> theBuilderFactory, final boolean theSpool) {
        if (!theSpool) {
            return new InnerJoinNoSpoolingCrossProductIterator(theLeft, theRight, theJoiner);
        }
        else {
            return new InnerJoinCrossProductIterator(theLeft, theRight, theBuilderFactory, theJoiner);
        }
    }

    /**
     * A null constraint picks the plain left outer join. Otherwise a joined pair also has to pass
     * the constraint to count as a match.
     */
    public static CrossProductIterator leftOuter(final Operator theLeft, final Operator theRight, final SolutionJoiner<?> theJoiner, final Expression theConstraint, final MappingDictionary theMappings, final SolutionSequence.BuilderFactory<?> theBuilderFactory) {

        // if we have a filter constraint on the join then we need to collapse out the solutions where the constraint is false when joined
        if (theConstraint != null) {
            return new LeftFilteredOuterJoinCrossProductIterator(theLeft, theRight, theBuilderFactory, theConstraint, theMappings, theJoiner);
        }
        else {
            return new LeftOuterJoinCrossProductIterator(theLeft, theRight, theBuilderFactory, theJoiner);
        }
    }

    /**
     * Pairs each right solution of the group with the left solution at the head of the left
     * iteration. The right group is read once and never replayed. Once the right group runs out,
     * the left moves on a single step and the iterator closes itself.
     */
    class InnerJoinNoSpoolingCrossProductIterator extends BaseCrossProductIterator implements CrossProductIterator {

        final SimpleEquiJoinKeyIterator mLeftIteration;

        final SimpleEquiJoinKeyIterator mRightIteration;

        InnerJoinNoSpoolingCrossProductIterator(final Operator theLeft, final Operator theRight, final SolutionJoiner<?> theJoiner) {
            super(theJoiner);
            mLeftIteration = new SimpleEquiJoinKeyIterator(theLeft);
            mRightIteration = new SimpleEquiJoinKeyIterator(theRight);
            Disposables.markCreated(this);
        }

        @Override
        public final void close() throws OperatorException {
            Disposables.markReleased(this);

            mLeftIteration.close();
            mRightIteration.close();
        }

        /**
         * Returns true at once while a joined solution is pending. Otherwise it keeps reading
         * right solutions until one joins with the current left head.
         */
        public boolean hasNext() throws OperatorException {
            if (mCurrent != null) {
                return true;
            }

            // at this point we have no more pairs of solutions from the current column
            // so we are going to have to move the right hand iterator on
            while (mRightIteration.hasNext()) {
                final Solution aRight = mRightIteration.next();
                final Solution aLeft = mLeftIteration.peek();

                final Solution aJoined = testJoin(aLeft, aRight);

                // join failed - could be on the filter check etc.
                if (aJoined != null) {
                    mCurrent = aJoined;
                    return true;
                }
                else {
                    continue;
                }
            }

            // move on the left hand iterator
            mLeftIteration.next();

            mLeftIteration.hasNext();

            // there are no more solutions we will produce and so this iterator can be closed
            close();

            // close() has already run here, so every false result has already released both
            // iterations.
            return false;
        }

        @Override
        public void init(final int theJoinKey, final Solution theLeftHead, final Solution theRightHead) throws OperatorException {
            mLeftIteration.fixValue(theJoinKey, theLeftHead);
            mRightIteration.fixValue(theJoinKey, theRightHead);
        }

        @Override
        public Solution lastLeft() {
            return mLeftIteration.last();
        }

        @Override
        public Solution lastRight() {
            return mRightIteration.last();
        }
    }

    /**
     * Remembers whether the current left solution has produced any output. recordNext clears the
     * flag every time a new left solution becomes current. The left outer join relies on this to
     * emit an unmatched left solution exactly once.
     */
    final class LeftEquiJoinKeyIterator extends SimpleEquiJoinKeyIterator {

        private boolean mWasReturned = false;

        LeftEquiJoinKeyIterator(Operator theOperator) {
            super(theOperator);
        }

        boolean wasReturned() {
            return mWasReturned;
        }

        void setWasReturned() {
            mWasReturned = true;
        }

        @Override
        void recordNext(final Solution theJoinRow) {
            super.recordNext(theJoinRow);
            mWasReturned = false;
        }
    }

    /**
     * Full cross product of one left key group with one right key group. The right group is
     * spooled so it can be replayed from the start for each left solution. For example, a left
     * group of 2 and a right group of 3 give up to 6 join attempts.
     */
    class InnerJoinCrossProductIterator extends BaseCrossProductIterator implements CrossProductIterator {

        final LeftEquiJoinKeyIterator mLeftIteration;

        final ResetableEquiJoinIterator<SimpleEquiJoinKeyIterator> mRightSpoolingIteration;

        InnerJoinCrossProductIterator(final Operator theLeft, final Operator theRight, final SolutionSequence.BuilderFactory<?> theBuilderFactory, final SolutionJoiner<?> theJoiner) {
            super(theJoiner);
            mLeftIteration = new LeftEquiJoinKeyIterator(theLeft);
            mRightSpoolingIteration = new ResetableEquiJoinIterator<>(theBuilderFactory, new SimpleEquiJoinKeyIterator(theRight));
            Disposables.markCreated(this);
        }

        @Override
        public final void close() throws OperatorException {
            Disposables.markReleased(this);

            // The finally block makes sure the right side is closed even if closing the left side
            // throws.
            try {
                mLeftIteration.close();

            }
            finally {
                mRightSpoolingIteration.close();
            }

        }

        public boolean hasNext() throws OperatorException {
            if (mCurrent != null) {
                return true;
            }

            // For the current left solution, all right solutions are tried. The loop then advances
            // the left side and replays the right side. It ends only when the left group is
            // exhausted.
            while (true) {
                // chew through the right hand solutions until we find a join
                while (mRightSpoolingIteration.hasNext()) {
                    final Solution aRight = mRightSpoolingIteration.next();
                    final Solution aLeft = mLeftIteration.peek();

                    final Solution aJoined = testJoin(aLeft, aRight);

                    // join failed - could be on the filter check etc.
                    if (aJoined != null) {
                        mCurrent = aJoined;
                        return true;
                    }
                }

                if (!moveLeft()) {
                    close();
                    return false;
                }
            }
        }

        /**
         * Returns false when the left group has no further solution. The right side is reset only
         * when there is another left solution to pair it with.
         */
        boolean moveLeft() throws OperatorException {// the right hand iterator is depleted so move the left hand iterator along
            mLeftIteration.next();

            if (mLeftIteration.hasNext()) {
                // reset the array - this does not trigger any computation until next is called
                mRightSpoolingIteration.reset();
                 return true;
            }
            return false;
        }

        @Override
        public void init(final int theJoinKey, final Solution theLeftHead, final Solution theRightHead) throws OperatorException {
            mLeftIteration.fixValue(theJoinKey, theLeftHead);
            mRightSpoolingIteration.getSource().fixValue(theJoinKey, theRightHead);
            // Called after the source is fixed to the new key, so the spooling wrapper starts over
            // on the new right group rather than on the previous one.
            mRightSpoolingIteration.resetSource();
        }

        @Override
        public Solution lastLeft() {
            return mLeftIteration.last();
        }

        @Override
        public Solution lastRight() {
            return mRightSpoolingIteration.getSource().last();
        }
    }

    /**
     * Same walk as the inner join. The difference is that a left solution which matched no right
     * solution is returned once on its own before the left side moves on.
     */
    class LeftOuterJoinCrossProductIterator extends InnerJoinCrossProductIterator {

        LeftOuterJoinCrossProductIterator(final Operator theLeft, final Operator theRight, final SolutionSequence.BuilderFactory<?> theBuilderFactory, final SolutionJoiner<?> theJoiner) {
            super(theLeft, theRight, theBuilderFactory, theJoiner);
        }

        @Override
        public boolean hasNext() throws OperatorException {
            if (mCurrent != null) {
                return true;
            }

            while (true) {
                // chew through the right hand solutions until we find a join
                while (mRightSpoolingIteration.hasNext()) {
                    final Solution aRight = mRightSpoolingIteration.next();
                    final Solution aLeft = mLeftIteration.peek();

                    final Solution aJoined = testJoin(aLeft, aRight);

                    // join failed - could be on the filter check etc.
                    if (aJoined != null) {
                        mCurrent = aJoined;
                        // Marking the left solution as returned stops it from also being emitted
                        // alone once the right side runs out.
                        mLeftIteration.setWasReturned();
                        return true;
                    }
                }

                // The unmatched left solution is returned as it is from peek(), not joined with
                // anything. The flag is set so the next pass advances left instead of emitting it
                // again.
                if (!mLeftIteration.wasReturned()) {
                    mCurrent = mLeftIteration.peek();
                    mLeftIteration.setWasReturned();
                    return true;
                }

                if (!moveLeft()) {
                    close();
                    return false;
                }
            }
        }

    }


    /**
     * A pair counts as joined only when the joiner accepts it and the constraint's effective
     * boolean value is true. Any other pair is treated as a non-match, so its left solution can
     * still come out alone.
     */
    class LeftFilteredOuterJoinCrossProductIterator extends LeftOuterJoinCrossProductIterator {

        private final Expression mFilterCondition;

        private final MappingDictionary mMappings;

        LeftFilteredOuterJoinCrossProductIterator(final Operator theLeft, final Operator theRight, final SolutionSequence.BuilderFactory<?> theBuilderFactory, final Expression theFilterCondition, final MappingDictionary theDictionary, final SolutionJoiner<?> theJoiner) {
            super(theLeft, theRight, theBuilderFactory, theJoiner);
            mFilterCondition = theFilterCondition;
            mMappings = theDictionary;
        }

        @Override
        Solution testJoin(final Solution theLeft, final Solution theRight) {
            mTestJoinSolution = mJoiner.join(theLeft, theRight);

            if (mTestJoinSolution != null) {
                // The joined solution is wrapped together with the mapping dictionary so the
                // constraint is evaluated against this view of it.
                final ValueSolution aValueSolution = new ValueSolution(mTestJoinSolution, mMappings);
                if (EvalUtil.ebv(mFilterCondition.evaluate(aValueSolution)).isTrue()) {
                    return mTestJoinSolution;
                }
            }

            return null;
        }
    }
}
