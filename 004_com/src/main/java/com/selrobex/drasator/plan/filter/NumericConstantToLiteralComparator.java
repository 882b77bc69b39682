/*
 * Compares one fixed numeric literal against other literals under a Compare.Op and returns a
 * three-valued boolean. The constructor maps the constant's datatype to one of five shared
 * FixedTypeComparator instances and rejects constants that are not numeric. On each call, compare
 * asks getTypeComparator for a comparator that fits the pair of datatypes and turns the integer
 * ordering into a boolean with intToBoolean. It falls back to plain equality through
 * equalNotEqualComparison when the other literal is not numeric or the typed comparison fails.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

/**
 * <p>A comparator that compares a numeric constant literal to another literal. If the other literal is not numeric,
 * only equality is checked: Op.EQ and Op.NE give the result of the equality test and all other Ops an error.</p>
 */
class NumericConstantToLiteralComparator implements ConstantToLiteralComparator {
    /**
     * Shared by all instances of this class; chosen by datatype in the constructor and again in
     * getTypeComparator for mixed pairs.
     */
    private static final FixedTypeComparator INT_COMPARATOR = new IntegerComparator();
    private static final FixedTypeComparator LONG_COMPARATOR = new LongComparator();
    private static final FixedTypeComparator FLOAT_COMPARATOR = new FloatComparator();
    private static final FixedTypeComparator DOUBLE_COMPARATOR = new DoubleComparator();
    private static final FixedTypeComparator DECIMAL_COMPARATOR = new DecimalComparator();
    private final Literal mConstant;
    /**
     * Kept so getTypeComparator can test datatype identity against each incoming literal without
     * reading the constant again.
     */
    private final Datatype mConstantType;
    /**
     * Used when the other literal has exactly the constant's datatype.
     */
    private final FixedTypeComparator mTypeComparator;

    NumericConstantToLiteralComparator(final Literal theConstant) {
        FixedTypeComparator aTypeComparator = null;

        mConstantType = theConstant.datatype();
        // The switch has no default, so any datatype not listed, including every non-numeric one,
        // leaves aTypeComparator null and reaches the exception below. The sub-int, unbounded and
        // unsigned integer types all share the int comparator, while LONG and UNSIGNED_LONG use
        // the long one.
        switch (mConstantType) {
            case INT:
            case INTEGER:
            case SHORT:
            case BYTE:
            case NON_POSITIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                aTypeComparator = INT_COMPARATOR;
                break;
            case LONG:
            case UNSIGNED_LONG:
                aTypeComparator = LONG_COMPARATOR;
                break;
            case FLOAT:
                aTypeComparator = FLOAT_COMPARATOR;
                break;
            case DECIMAL:
                aTypeComparator = DECIMAL_COMPARATOR;
                break;
            case DOUBLE:
                aTypeComparator = DOUBLE_COMPARATOR;
                break;
        }

        // Failing here means compare never meets a null comparator for literals whose datatype
        // equals the constant's.
        if (aTypeComparator == null) {
            throw new IllegalArgumentException("The literal " + theConstant + " is not numeric");
        }

        mConstant = theConstant;
        mTypeComparator = aTypeComparator;
    }

    @Override
    public ValueOrError.Boolean compare(final Compare.Op theOp,
                                        final Literal theLiteral) {
        // A numeric literal gets an ordering comparator; a non-numeric one gets null and drops to
        // the equality-only path at the end.
        final Datatype aDatatype = theLiteral.datatype();
        final FixedTypeComparator aTypeComparator = getTypeComparator(aDatatype);
        if (aTypeComparator != null) {
            final ValueOrError.Int aResult = aTypeComparator.compare(mConstant, theLiteral);
            // If the typed comparison yields an error, equality of the two literal objects
            // decides. Equal literals give True for EQ, False for NE and Error for ordering ops,
            // while unequal literals give Error for every op.
            if (aResult.isError()) {
                final boolean aEq = mConstant.equals(theLiteral);
                if (aEq) {
                    return equalNotEqualComparison(theOp, ValueOrError.Boolean.True, ValueOrError.Boolean.False);
                }
                else
                    return ValueOrError.Boolean.Error;
            }
            // Example: constant 5 against literal 7 gives a negative result, so LT and LTE yield
            // True while GT and GTE yield False.
            return intToBoolean(theOp, aResult.intValue());
        }
        // For a non-numeric literal, EQ returns the equality result, NE returns its negation and
        // every ordering op returns Error.
        final ValueOrError.Boolean aEq = ValueOrError.Boolean.of(mConstant.equals(theLiteral));
        return equalNotEqualComparison(theOp, aEq, aEq.neg());
    }

    private ValueOrError.Boolean equalNotEqualComparison(final Compare.Op theOp,
                                                         final ValueOrError.Boolean theEqualResult,
                                                         final ValueOrError.Boolean theNotEqualResult) {
        // Without an ordering only EQ and NE have a meaning, so the other ops become Error rather
        // than an exception.
        switch (theOp) {
            case EQ:
                return theEqualResult;
            case NE:
                return theNotEqualResult;
            default:
                return ValueOrError.Boolean.Error;
        }
    }

    private ValueOrError.Boolean intToBoolean(final Compare.Op theOp, final int theResult) {
        // The sign of the comparator result decides each op. An unknown op throws here, unlike
        // equalNotEqualComparison, which returns Error.
        switch (theOp) {
            case EQ:
                return ValueOrError.Boolean.of(theResult == 0);
            case NE:
                return ValueOrError.Boolean.of(theResult != 0);
            case GTE:
                return ValueOrError.Boolean.of(theResult >= 0);
            case GT:
                return ValueOrError.Boolean.of(theResult > 0);
            case LT:
                return ValueOrError.Boolean.of(theResult < 0);
            case LTE:
                return ValueOrError.Boolean.of(theResult <= 0);
            default:
                throw new IllegalArgumentException("Invalid or unknown operator");
        }
    }

    /**
     * Equal datatypes reuse the constant's comparator. Mixed numeric types are checked in this
     * order: DECIMAL, then FLOAT, then DOUBLE, then LONG. So DECIMAL against FLOAT is compared as
     * double, and INT against LONG as long.
     */
    private FixedTypeComparator getTypeComparator(final Datatype theLiteralType) {
        // Enum identity check: matching datatypes reuse the comparator picked in the constructor.
        if (mConstantType == theLiteralType) {
            return mTypeComparator;
        }
        else if (XMLDatatypes.isNumericDatatype(theLiteralType)) {
            if (theLiteralType == Datatype.DECIMAL || mConstantType == Datatype.DECIMAL) {
                return DOUBLE_COMPARATOR;
            }
            if (theLiteralType == Datatype.FLOAT || mConstantType == Datatype.FLOAT) {
                return FLOAT_COMPARATOR;
            }
            if (theLiteralType == Datatype.DOUBLE || mConstantType == Datatype.DOUBLE) {
                return DOUBLE_COMPARATOR;
            }
            if (theLiteralType == Datatype.LONG || theLiteralType == Datatype.UNSIGNED_LONG || mConstantType == Datatype.LONG || mConstantType == Datatype.UNSIGNED_LONG) {
                return LONG_COMPARATOR;
            }
            return INT_COMPARATOR;
        }
        // Non-numeric literal: compare then uses equality only.
        return null;
    }

    @Override
    public Literal getConstant() {
        return mConstant;
    }
}
