/*
 * Evaluates a zero-or-more path over a single predicate, using the same end selection as the
 * one-or-more operator. Start nodes are gathered differently. With both ends variable, they come
 * from an all-nodes operator restricted by the supplied filter set. With one end constant, the
 * scan's start nodes are followed by that constant through ConstantStartIteratorProvider. The
 * chosen provider feeds a star chain iterator inside the context-aware wrapper.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.ConstantAppendingLongIterator;
import com.selrobex.common.primitives.LongIteratorEx;
import com.selrobex.drasator.plan.Variables;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.selrobex.drasator.query.paths.ContextAwarePredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicateStarChainIteratorImpl;

/**
 * A property path operator which involves a star in the path, e.g. <code>*</code>.
 * <p>
 * When both ends of the path are variables, the start nodes are taken from an operator over all nodes, which
 * can be restricted to a supplied set of filtered start nodes. When one end is a constant, that constant is
 * used as a start node.
 * </p>
 */
public class PredicateStarPathOp extends AbstractSimplePathOp {

    /**
     * Restricts the all-nodes operator and is read only in the variable-to-variable case.
     */
    private final LongSet mFilteredStartNodes;

    public PredicateStarPathOp(final ExecutionContext theIndex,
                               final IndexScan thePath,
                               final LongSet theFilteredStarNodes) {
        super(theIndex, thePath);
        mFilteredStartNodes = theFilteredStarNodes;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
    }

    @Override
    protected void init() {
        ContextAwarePathStartIteratorProvider<OperatorException> startNodeIterator = null;
        if (!mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
            // Variable to Variable
            if (mPath.getSortType().isCompatible(mPath.getSubject().getName())) {
                mStartAttrIndex = mPath.getSubject().getName();
                mEndAttrIndex = mPath.getObject().getName();
            } else if (mPath.getSortType().isCompatible(mPath.getObject().getName())) {
                mStartAttrIndex = mPath.getObject().getName();
                mEndAttrIndex = mPath.getSubject().getName();
            } else {
                throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
            }
            // This must run after mStartAttrIndex is set. The helper binds that index as its
            // variable and compares it with the subject name.
            startNodeIterator = createAllNodesPathStartIteratorProvider();
        } else if (mPath.getSubject().isConstant() && !mPath.getObject().isConstant()) {
            // Constant to Variable
            mStartAttrIndex = -1;
            mEndAttrIndex = mPath.getObject().getName();
            // The constant subject's index is appended after the scan's start nodes.
            startNodeIterator = new ConstantStartIteratorProvider(new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath), mPath.getSubject().getIndex());
        } else if (!mPath.getSubject().isConstant() && mPath.getObject().isConstant()) {
            // Variable to Constant
            mStartAttrIndex = -1;
            mEndAttrIndex = mPath.getSubject().getName();
            // Same as the constant-subject case, but the constant object's index is appended.
            startNodeIterator = new ConstantStartIteratorProvider(new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath), mPath.getObject().getIndex());
        } else {
            throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
        }
        mReachableNodeIterator = new ContextAwarePredicatePlusChainIteratorImpl<OperatorException>(
                new PredicateStarChainIteratorImpl<>(startNodeIterator));
    }

    /**
     * Builds an operator over mMutableSolution via SingletonOp that binds mStartAttrIndex, limited
     * to the path's context, its named graphs and mFilteredStartNodes.
     */
    private ContextAwarePathStartIteratorProvider<OperatorException> createAllNodesPathStartIteratorProvider() {
        final Operator allNodesOp = new AbstractTopOp(getExecutionContext(),
                Variables.of(mStartAttrIndex),
                mPath.getContext(),
                mPath.getNamedGraphs(),
                new SingletonOp(mMutableSolution),
                mFilteredStartNodes) {
            @Override
            public void accept(final OperatorVisitor theVisitor) {
            }
        };
        // The context argument is the context variable's name, or -1 when the path has no context.
        // The final flag is true when the start attribute is the subject, meaning the walk runs
        // from subjects.
        return new OpBasedPathStartIteratorProvider<>(
                getExecutionContext(),
                mPredicate.getIndex(),
                allNodesOp,
                mStartAttrIndex,
                mPath.getNamedGraphs(),
                mPath.getContext() != null ? mPath.getContext().getName() : -1,
                mStartAttrIndex == mPath.getSubject().getName());
    }

    @Override
    public String toString() {
        // With start 2, predicate p and end 3 this prints "PropertyPath(2 --p*--> 3)".
        return String.format("PropertyPath(%d --%s*--> %d)", mStartAttrIndex, mPredicate.getValue().toString(), mEndAttrIndex);
    }

    /**
     * A path start iterator provider whose start nodes come from the wrapped provider with a fixed constant
     * node appended; skipping only succeeds for the constant.
     */
    private static class ConstantStartIteratorProvider implements ContextAwarePathStartIteratorProvider<OperatorException> {

        /**
         * Supplies the start nodes before the constant, plus adjacency, the current context and
         * close.
         */
        private final ContextAwarePathStartIteratorProvider<OperatorException> mProvider;
        private final long mConstantStart;
        /**
         * Yields everything from mProvider and then mConstantStart. Iterating it also advances
         * mProvider.
         */
        private final LongIteratorEx<OperatorException> mStartIterator;

        ConstantStartIteratorProvider(ContextAwarePathStartIteratorProvider<OperatorException> theProvider,
                                      final long theConstantStart) {
            mProvider = theProvider;
            mConstantStart = theConstantStart;
            mStartIterator = (LongIteratorEx) new ConstantAppendingLongIterator(theProvider, theConstantStart);
        }

        @Override
        public long skipTo(long theTarget) throws OperatorException {
            // Reports a hit only for the constant. With constant 7, skipTo(7) returns 7 and
            // skipTo(5) returns Long.MIN_VALUE. mStartIterator is not moved either way.
            return mConstantStart == theTarget ? theTarget : Long.MIN_VALUE;
        }

        @Override
        public boolean hasNext() throws OperatorException {
            // Iteration goes through the appending iterator, not mProvider directly, so the
            // constant is included.
            return mStartIterator.hasNext();
        }

        @Override
        public long next() throws OperatorException {
            return mStartIterator.next();
        }

        @Override
        public LongIteratorEx<OperatorException> getIteratorOverAdjacentNodes(long theStart) {
            // Adjacency for any node, including the constant, comes straight from the wrapped
            // provider.
            return mProvider.getIteratorOverAdjacentNodes(theStart);
        }

        @Override
        public void close() throws OperatorException {
            // Only the wrapped provider is closed; the appending iterator is not closed here.
            mProvider.close();
        }

        @Override
        public long getCurrentContext() {
            return mProvider.getCurrentContext();
        }
    }
}
