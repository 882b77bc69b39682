/*
 * Evaluates a zero-or-more repetition of a single predicate with at most one end bound. init picks
 * the start and end variables the same way as for the one-or-more case, but the start nodes come
 * from a different source. With both ends free, they come from an operator over all nodes,
 * restricted by the filtered start set. With one end bound, ConstantStartIteratorProvider combines
 * the scan's start nodes with the bound constant. The chain iterator built on these start nodes
 * feeds the parent class.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.primitives.ConstantAppendingLongIterator;
import com.selrobex.common.primitives.LongIteratorEx;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.selrobex.drasator.query.paths.ContextAwarePredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicateStarChainIteratorImpl;

import java.util.Set;

/**
 * Evaluates a property path in the form: <start> <predicate> * <end>, where at most one end is bound
 */
public class PredicateStarPathOp extends AbstractSimplePathOp {
    /**
     * Node ids passed to the all-nodes operator when both ends are free; they are not used when
     * one end is bound.
     */
    private final Set<Long> mFilteredStartNodes;

    public PredicateStarPathOp(ExecutionContext theIndex, IndexScan thePath, Set<Long> theFilteredStarNodes) {
        super(theIndex, thePath);
        mFilteredStartNodes = theFilteredStarNodes;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
    }

    @Override
    protected void init() {
        ContextAwarePathStartIteratorProvider<OperatorException> aStartNodeIterator = null;

        if (!mPath.getSubject().hasValue() && !mPath.getObject().hasValue()) {
            if (mPath.getSortType().isCompatible(mPath.getSubject().getName())) {
                mStartAttrIndex = mPath.getSubject().getName();
                mEndAttrIndex = mPath.getObject().getName();
            }
            else if (mPath.getSortType().isCompatible(mPath.getObject().getName())) {
                mStartAttrIndex = mPath.getObject().getName();
                mEndAttrIndex = mPath.getSubject().getName();
            }
            else {
                throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
            }

            // This call must come after the start and end indexes are set above, because the
            // provider reads mStartAttrIndex.
            aStartNodeIterator = createAllNodesPathStartIteratorProvider();
        }
        else if (mPath.getSubject().hasValue() && !mPath.getObject().hasValue()) {
            mStartAttrIndex = -1;
            mEndAttrIndex = mPath.getObject().getName();

            // The bound subject's index is the constant start, while the wrapped scan provider
            // still supplies the adjacency.
            aStartNodeIterator = new ConstantStartIteratorProvider(new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath), mPath.getSubject().getIndex());
        }
        else if (!mPath.getSubject().hasValue() && mPath.getObject().hasValue()) {
            mStartAttrIndex = -1;
            mEndAttrIndex = mPath.getSubject().getName();

            aStartNodeIterator = new ConstantStartIteratorProvider(new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath), mPath.getObject().getIndex());
        }
        else {
            throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
        }

        mReachableNodeIterator = new ContextAwarePredicatePlusChainIteratorImpl<RuntimeException>(new PredicateStarChainIteratorImpl<>(aStartNodeIterator));

    }

    /**
     * Builds the start nodes for the case where both ends are free. A top operator binds the start
     * variable over a singleton of the shared mutable solution and is restricted by
     * mFilteredStartNodes and the path's graphs and context. The last argument tells whether the
     * start variable is the subject, and a missing context is passed as -1.
     */
    private ContextAwarePathStartIteratorProvider<OperatorException> createAllNodesPathStartIteratorProvider() {
        Operator aAllNodesOp;

        aAllNodesOp = new AbstractTopOp(getExecutionContext(), Variable.of(mStartAttrIndex),
                mPath.getContext(), mPath.getNamedGraphs(), new SingletonOp(mMutableSolution),
                mFilteredStartNodes) {
            @Override
            public void accept(OperatorVisitor theVisitor) {
            }
        };

        return new OpBasedPathStartIteratorProvider<>(getExecutionContext(), mPredicate.getIndex(),
                aAllNodesOp, mStartAttrIndex,
                mPath.getNamedGraphs(), mPath.getContext() != null ? mPath.getContext().getName() : -1,
                mStartAttrIndex == mPath.getSubject().getName());
    }

    @Override
    public String toString() {
        return String.format("PropertyPath(%d --%s*--> %d)", mStartAttrIndex, mPredicate.getValue().toString(), mEndAttrIndex);
    }

    /**
     * Wraps a scan-based provider for a path with one end bound. Start nodes come from an iterator
     * that combines the provider with the constant; adjacency, context and closing are delegated
     * to the wrapped provider.
     */
    private static class ConstantStartIteratorProvider implements ContextAwarePathStartIteratorProvider<OperatorException> {

        private final ContextAwarePathStartIteratorProvider<OperatorException> mProvider;
        private final LongIteratorEx<OperatorException> mStartIterator;
        private final long mConstantStart;

        ConstantStartIteratorProvider(ContextAwarePathStartIteratorProvider<OperatorException> theProvider, long theConstantStart) {
            mProvider = theProvider;
            mConstantStart = theConstantStart;
            mStartIterator = new ConstantAppendingLongIterator<>(theProvider, theConstantStart);
        }

        @Override
        public long skipTo(long theTarget) throws OperatorException {
            // Only the constant itself can be skipped to. For example, with constant 42, target 42
            // returns 42 and target 43 returns Long.MIN_VALUE.
            return mConstantStart == theTarget ? theTarget : Long.MIN_VALUE;
        }

        @Override
        public boolean hasNext() throws OperatorException {
            return mStartIterator.hasNext();
        }

        @Override
        public long next() throws OperatorException {
            return mStartIterator.next();
        }

        @Override
        public LongIteratorEx<OperatorException> getIteratorOverAdjacentNodes(long theStart) {
            return mProvider.getIteratorOverAdjacentNodes(theStart);
        }

        @Override
        public void close() throws OperatorException {
            // Closing the wrapper closes the wrapped provider; the combining iterator is not
            // closed separately.
            mProvider.close();
        }

        @Override
        public long getCurrentContext() {
            return mProvider.getCurrentContext();
        }
    }
}
