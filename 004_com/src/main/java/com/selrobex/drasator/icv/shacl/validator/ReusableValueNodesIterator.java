/*
 * Lists value nodes per focus node from one skippable solution stream that is ordered by focus id.
 * When callers ask for focus nodes in increasing order, it reuses the stream and skips forward
 * instead of restarting it. Between calls it stores where the stream stands: the current focus id,
 * the value of the solution already read, and whether that solution begins the next focus node's
 * range. The returned iterators read lazily from the shared stream, so each one should be used up
 * before the next getValueNodes() call.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;

final class ReusableValueNodesIterator extends AbstractValueNodesProvider {
    private final Solution mSkipTarget;
    private final SkippingIterator<Solution> mSolutions;

    /**
     * The value of the solution already taken from the stream but not yet returned; -1 when there
     * is none.
     */
    private long mLastValueNode = -1;
    /**
     * True when restrictToFocus() has read past the current focus node and stopped on the first
     * solution of the next one.
     */
    private boolean mRangeBegin = false;

    ReusableValueNodesIterator(int theFocusVar, int theValueVar, MappingDictionary theMappings, SkippingIterator<Solution> theSolutions, SolutionFactory<?> theSolutionFactory) {
        super(theFocusVar, theValueVar, theMappings);

        mSolutions = theSolutions;
        mSkipTarget = theSolutionFactory.variables(Collections.singleton(theFocusVar)).newSolution();
    }

    @Override
    public CloseableIterator<Constant> getValueNodes(Constant focusNode) {
        long theFocusNode = focusNode.getIndex();
        // Reuse happens only when a range begin is pending and the requested id is not below it.
        // For example, with a stream whose focus ids are 5, 5, 7, asking for 5 and using up the
        // result leaves focus 7 pending; a later request for 7 reuses the stream, while a request
        // for 6 restarts it.
        if (mRangeBegin && theFocusNode >= mLastFocusNode) {
            // reuse current stream

            if (theFocusNode == mLastFocusNode) {
                // range begin is the first value for this node
                return CloseableIterator.toCloseable(Iterators.concat(Iterators.singletonIterator(Expressions.constant(mLastValueNode, mMappings)),
                                                  Iterators.transform(restrictToFocus(), s -> Expressions.constant(s.get(mValueVar), mMappings))));
            }
        }
        else {
            // start a new stream
            mSolutions.reset();
        }

        // The requested id is stored as the current focus before skipping, so restrictToFocus()
        // can compare against it.
        mSkipTarget.set(mFocusVar, theFocusNode);
        mLastFocusNode = theFocusNode;
        Solution aFirst = mSolutions.skipTo(mSkipTarget);

        // Running out of stream sets the focus to Long.MAX_VALUE and returns nothing.
        if (aFirst == null) {
            mLastFocusNode = Long.MAX_VALUE;
            mLastValueNode = -1;
            return CloseableIterator.empty();
        }

        // The skip landed on a larger focus id, which means the requested node has no values; that
        // solution is kept as the current focus and value.
        if (aFirst.get(mFocusVar) > mLastFocusNode) {
            mLastFocusNode = aFirst.get(mFocusVar);
            mLastValueNode = aFirst.get(mValueVar);

            return CloseableIterator.empty();
        }

        mLastValueNode = aFirst.get(mValueVar);

        return CloseableIterator.toCloseable(Iterators.transform(Iterators.concat(Iterators.singletonIterator(aFirst),
                                                              restrictToFocus()),
            s -> Expressions.constant(s.get(mValueVar), mMappings)));
    }

    // yields solutions while they belong to the current focus node; the first solution of the next node marks a range begin
    private Iterator<Solution> restrictToFocus() {
        return new AbstractIterator<Solution>() {
            @Override
            protected Solution computeNext() {
                if (mSolutions.hasNext()) {
                    Solution aNext = mSolutions.next();

                    // Reading any solution clears the pending range begin, and it is set again
                    // only when the focus id changes.
                    mRangeBegin = false;

                    if (aNext.get(mFocusVar) == mLastFocusNode) {
                        return aNext;
                    }
                    else {
                        // The first solution of the next focus node has already been taken from
                        // the stream, so its ids are stored to be returned by a later call.
                        mLastFocusNode = aNext.get(mFocusVar);
                        mLastValueNode = aNext.get(mValueVar);
                        mRangeBegin = true;
                    }
                }

                return endOfData();
            }
        };
    }

    @Override
    public void close() {
        mSolutions.close();
    }
}
