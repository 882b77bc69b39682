/*
 * Evaluates a comparison by fetching both operand values and applying, through the static isTrue,
 * the literal comparator to literal pairs and plain equality to other values; get wraps the
 * outcome as TRUE or FALSE, and FastCompare also falls back to the static isTrue.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class DefaultCompare extends Compare {
    public DefaultCompare(Op theOp, ValueProvider theLeftArg, ValueProvider theRightArg) {
        super(theOp, theLeftArg, theRightArg);
    }

    /**
     * Accepts any Compare, so the operator and operands of another subclass can be rebuilt as a
     * DefaultCompare through the shared Compare copy constructor.
     */
    DefaultCompare(Compare theCompare) {
        super(theCompare);
    }

    @Override
    public Compare copy() {
        return new DefaultCompare(this);
    }

    @Override
    public Value get() throws ValueProviderException {
        return isTrue(mOp, getFirstArg(), getSecondArg()) ? Values.TRUE : Values.FALSE;
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof DefaultCompare;
    }

    /**
     * Null stands for an unbound side. Left null with right bound is true only for NE. When only
     * the right side is null, only NE is true. When both are null, only EQ is
     * true.
     */
    public static boolean isTrue(final Op theOp, final ValueProvider theLeft, final ValueProvider theRight) throws ValueProviderException {
        // Both operands are evaluated up front, left then right, and an exception from either
        // propagates to the caller.
        final Value aLeftVal = theLeft.get();
        final Value aRightVal = theRight.get();

        if (aLeftVal == null && aRightVal != null) {
            return theOp == Op.NE;
        }
        else if (aLeftVal == null && aRightVal != null || aLeftVal != null && aRightVal == null) {
            return theOp == Op.NE;
        }
        else if (aLeftVal == null && aRightVal == null) {
            return theOp == Op.EQ;
        }
        else if (aLeftVal instanceof Literal &&
                 aRightVal instanceof Literal) {
            // Two literals are ordered by the shared LiteralComparator, which is handed the
            // operator directly.
            return mLiteralComparator.compare((Literal) aLeftVal, (Literal) aRightVal, theOp);
        }
        else {
            // A pair of non-literals, or a literal against a non-literal, supports only EQ and NE
            // by equals; ordering operators such as GT on two IRIs fall through to false.
            switch (theOp) {
                case EQ:
                    return aLeftVal.equals(aRightVal);
                case NE:
                    return !aLeftVal.equals(aRightVal);
            }
        }

        return false;
    }
}
