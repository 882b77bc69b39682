/*
 * Base for operators with a single child operator. It keeps the argument and forwards close,
 * cancel and reset to it, and reports the argument's variables by default. The sort type defaults
 * to UNSORTED.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;

import java.util.Set;

/**
 * Common methods and behavior for unary operators.
 */
public abstract class AbstractUnaryOperator extends AbstractOperator implements UnaryOperator {

    protected final Operator mArg;

    protected AbstractUnaryOperator(final ExecutionContext theIndex, final Operator theArg) {
        this(theIndex, theArg, SortType.UNSORTED);
    }

    protected AbstractUnaryOperator(final ExecutionContext theIndex, final Operator theArg, final SortType theSortType) {
        super(theIndex, theSortType);
        mArg = theArg;
    }

    @Override
    public Operator getArg() {
        return mArg;
    }

    @Override
    public void close() throws OperatorException {
        // This operator's own resources are released first, then the argument's; a null argument
        // is tolerated.
        super.close();
        if (mArg != null) {
            mArg.close();
        }
    }

    @Override
    public void cancel(String theCause) {
        super.cancel(theCause);
        if (mArg != null) {
            mArg.cancel(theCause);
        }
    }

    @Override
    protected void performReset() throws OperatorException {
        if (mArg != null) {
            mArg.reset();
        }
    }

    @Override
    public Set<Integer> getVars() {
        return mArg.getVars();
    }
}
