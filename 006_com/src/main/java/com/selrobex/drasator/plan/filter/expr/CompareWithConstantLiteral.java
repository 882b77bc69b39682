package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparator;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparatorFactory;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>
 *     Comparison between a value and a constant literal.
 * </p>
 */
public class CompareWithConstantLiteral extends Compare {

    /**
     * Holds the left-hand constant. get reads the constant from here, not from the first argument.
     */
    private ConstantToLiteralComparator mComparator;

    public CompareWithConstantLiteral(final Op theOp,
                                      final ConstantValueProvider theLeftArg,
                                      final ValueProvider theRightArg,
                                      final ConstantToLiteralComparator thecomparator) {
        super(theOp, theLeftArg, theRightArg);
        mComparator = thecomparator;
    }

    public CompareWithConstantLiteral(CompareWithConstantLiteral theCompare) {
        super(theCompare);
        mComparator = theCompare.mComparator;
    }

    @Override
    public Value get() throws ValueProviderException {
        final Value aConstant = mComparator.getConstant();
        final Value aRightVal = getSecondArg().get();

        // An unbound right side makes only NE true; every other operator yields false.
        if (aRightVal == null) {
            return mOp == Op.NE ? Values.TRUE : Values.FALSE;
        }
        else if (aRightVal instanceof Literal) {
            // For a literal on the right, the comparator applies the operator directly.
            return mComparator.compare(mOp, (Literal) aRightVal) ? Values.TRUE : Values.FALSE;
        }
        else {
            // A non-literal right side allows only equality tests; ordering operators yield false.
            switch(mOp) {
                case EQ:
                    return aConstant.equals(aRightVal) ? Values.TRUE : Values.FALSE;
                case NE:
                    return !aConstant.equals(aRightVal) ? Values.TRUE : Values.FALSE;
                default:
                    return Values.FALSE;
            }
        }
    }

    @Override
    public CompareWithConstantLiteral copy() {
        return new CompareWithConstantLiteral(this);
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof CompareWithConstantLiteral;
    }

    @Override
    public void replaceChildNode(ValueProvider theOldChild, ValueProvider theNewChild) {
        final boolean aRightReplaced = theOldChild == getSecondArg();
        super.replaceChildNode(theOldChild, theNewChild);

        if (aRightReplaced) {
            return;
        }

        // When the left-hand constant is replaced, the comparator is cleared and rebuilt from the new child, which must evaluate to a
        // Literal. If the child fails to evaluate or is not a literal, it stays in place, the
        // comparator stays null, and an IllegalArgumentException is thrown.
        mComparator = null;

        try {
            final Value aConstant = theNewChild.get();
            if (aConstant instanceof Literal) {
                mComparator = ConstantToLiteralComparatorFactory.create((Literal) aConstant);
            }
        }
        catch (ValueProviderException e) {
            // leaves the comparator unset, reported below
        }

        if (mComparator == null) {
            throw new IllegalArgumentException("Illegal argument for the constant-to-literal comparison: " + theNewChild);
        }
    }
}
