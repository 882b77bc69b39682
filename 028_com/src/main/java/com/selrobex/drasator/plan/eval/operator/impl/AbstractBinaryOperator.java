package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Class for operators with a left and right child operator.
 *
 */
abstract class AbstractBinaryOperator extends AbstractOperator implements BinaryOperator {

    protected final Operator mLeft;

    protected final Operator mRight;

    /**
     * Create a new AbstractBinaryOperator object that is directly connected to the provided connection object; i.e., the children of this operator
     * work directly against the storage layer.
     *
     * @param theLeft  a child operator to this left
     * @param theRight a child operator to this operator's right
     */
    protected AbstractBinaryOperator(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight) {
        // Convenience form: the result order defaults to SortType.UNSORTED.
        this(theConnection, theLeft, theRight, SortType.UNSORTED);
    }

    /**
     * Create a new AbstractBinaryOperator object that is directly connected to the provided connection object; i.e., the children of this operator
     * work directly against the storage layer.
     *
     * @param theLeft  a child operator to this left
     * @param theRight a child operator to this operator's right
     * @param theSort  the type of sorting used by the results of this operator
     */
    protected AbstractBinaryOperator(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight, final SortType theSort) {
        super(theConnection, theSort);

        mLeft = theLeft;
        mRight = theRight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws OperatorException {
        // Closes this operator's own state first, then each child. A null child is skipped, so an
        // operator may be built with a missing side.
        super.close();

        if (mLeft != null) {
            mLeft.close();
        }
        if (mRight != null) {
            mRight.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Operator getLeftArg() {
        return mLeft;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operator getRightArg() {
        return mRight;
    }

    /**
     * {@inheritDoc}
     */
    protected void performReset() throws OperatorException {
        // Resets both children so the subtree can be evaluated again. Null children are skipped,
        // as in close.
        if (mLeft != null) {
            mLeft.reset();
        }
        if (mRight != null) {
            mRight.reset();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getVars() {
        // Unlike close and reset, this needs both children to be non-null. Guava's union is a live
        // view over the two sets, not a snapshot.
        return Sets.union(mLeft.getVars(), mRight.getVars());
    }
}
