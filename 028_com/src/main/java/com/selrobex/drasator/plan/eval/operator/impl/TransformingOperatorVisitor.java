/*
 * Rebuilds an operator tree bottom-up. Each visit first visits the children, whose results arrive
 * in mOperator. It then copies the parent onto any changed children, or reuses and resets the
 * parent when every child came back unchanged. Leaves go to defaultVisit, which returns the
 * operator itself, so subclasses replace nodes by overriding specific visits. A null in mOperator
 * means the subtree cannot be transformed, and that null propagates to the root. Bind joins always
 * produce null.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.BaseOperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.NaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;

abstract class TransformingOperatorVisitor extends BaseOperatorVisitor {

    /**
     * Result slot. After accept returns, it holds the transformed form of the visited node, or
     * null.
     */
    protected Operator mOperator;

    /**
     * Transform the operator tree rooted at {@code theRoot}.
     *
     * @param theRoot the root of the operator tree
     * @param theTransformer the transformer to use
     * @return the transformed root, or null if the tree could not be transformed
     */
    static Operator transform(Operator theRoot, TransformingOperatorVisitor theTransformer) {
        theRoot.accept(theTransformer);

        return theTransformer.mOperator;
    }

    @Override
    protected void defaultVisit(Operator theOp) {
        mOperator = theOp;
    }

    @Override
    protected void unaryVisit(UnaryOperator theOp) {

        theOp.getArg().accept(this);

        // A null from the child leaves mOperator null, so the parent is dropped as well.
        if (mOperator != null) {
            // Identity comparison: any replaced child forces a copy of this operator.
            if (mOperator != theOp.getArg()) {
                mOperator = theOp.copyForArgument(mOperator);
            }
            else {
                mOperator = theOp;
                // The reused operator is reset so that it starts again from its first solution.
                mOperator.reset();
            }
        }
    }

    @Override
    protected void binaryVisit(BinaryOperator theOp) {

        theOp.getLeftArg().accept(this);

        if (mOperator != null) {
            // The left result is saved because visiting the right side overwrites mOperator.
            final Operator aLeft = mOperator;
            theOp.getRightArg().accept(this);

            if (mOperator != null) {
                final Operator aRight = mOperator;

                if (aLeft != theOp.getLeftArg() || aRight != theOp.getRightArg()) {
                    mOperator = theOp.copyForArguments(aLeft, aRight);
                }
                else {
                    mOperator = theOp;
                    mOperator.reset();
                }
            }
        }
    }

    @Override
    protected void naryVisit(NaryOperator theOp) {
        final Operator[] aOldArgs = theOp.getOperands();
        final Operator[] aArgs = new Operator[aOldArgs.length];
        boolean aRecreate = false;

        for (int i = 0; i < aOldArgs.length; i++) {
            aOldArgs[i].accept(this);
            // Returns as soon as one operand fails. mOperator stays null and the remaining
            // operands are not visited.
            if (mOperator == null) {
                return;
            }
            // A single replaced operand is enough to force a copy with the new argument array.
            aRecreate |= aOldArgs[i] != mOperator;
            aArgs[i] = mOperator;
        }

        if (aRecreate) {
            mOperator = theOp.copyForArguments(aArgs);
        }
        else {
            mOperator = theOp;
            mOperator.reset();
        }
    }

    @Override
    public void visit(final JoinOperator theOp) {
        if (theOp instanceof BindJoin) {
            // bind joins are not copied; the tree cannot be transformed
            mOperator = null;
        }
        else {
            binaryVisit(theOp);
        }
    }
}
