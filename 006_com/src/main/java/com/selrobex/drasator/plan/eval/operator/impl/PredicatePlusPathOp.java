/*
 * Evaluates a one-or-more repetition of a single predicate in which at most one end of the path is
 * bound. init decides which end the traversal starts from and which variable receives each reached
 * node. It then builds the start-node provider and the chain iterator that the parent class reads
 * reachable nodes from. toString prints the start and end variable indexes around the predicate,
 * with -1 standing for a bound start.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.query.paths.ContextAwarePathStartIteratorProvider;
import com.selrobex.drasator.query.paths.ContextAwarePredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicatePlusChainIteratorImpl;

public class PredicatePlusPathOp extends AbstractSimplePathOp {
    public PredicatePlusPathOp(ExecutionContext theContext, IndexScan theStartNodeOp) {
        super(theContext, theStartNodeOp);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void init() {
        ContextAwarePathStartIteratorProvider<OperatorException> aStartNodeIterator = null;

        // With both ends free, traversal starts from whichever end the scan is sorted by. For
        // example, a scan sorted by the object makes the object the start and the subject the end;
        // a scan sorted by neither end is rejected.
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

            aStartNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath, mStartAttrIndex);
        }
        else if (mPath.getSubject().hasValue() && !mPath.getObject().hasValue()) {
            // A bound start has no output variable, which is marked -1, and the start provider is
            // built without a variable index.
            mStartAttrIndex = -1;
            mEndAttrIndex = mPath.getObject().getName();
            aStartNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath);
        }
        else if (!mPath.getSubject().hasValue() && mPath.getObject().hasValue()) {
            mStartAttrIndex = -1;
            mEndAttrIndex = mPath.getSubject().getName();
            aStartNodeIterator = new ScanBasedPathStartIteratorProvider(getExecutionContext(), mPath);
        }
        else {
            // A path with both ends bound is rejected with IllegalStateException.
            throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
        }

        mReachableNodeIterator = new ContextAwarePredicatePlusChainIteratorImpl<RuntimeException>(new PredicatePlusChainIteratorImpl<>(aStartNodeIterator));
    }

    @Override
    public String toString() {
        return String.format("PropertyPath(%d --%s+--> %d)", mStartAttrIndex, mPredicate.getValue().toString(), mEndAttrIndex);
    }

}
