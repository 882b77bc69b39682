package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Compares a numeric literal constant to another numeric literal given a comparison operator.</p>
 */
public class NumericConstantToLiteralComparator implements ConstantToLiteralComparator {

    /**
     * Integer comparator
     */
    private static final FixedTypeComparator INT_COMPARATOR = new IntegerComparator();

    /**
     * long number comparator
     */
    private static final FixedTypeComparator LONG_COMPARATOR = new LongComparator();

    /**
     * float number comparator
     */
    private static final FixedTypeComparator FLOAT_COMPARATOR = new FloatComparator();

    /**
     * double number comparator
     */
    private static final FixedTypeComparator DOUBLE_COMPARATOR = new DoubleComparator();

    /**
     * The constant that literals are compared against
     */
    protected final Literal mConstant;

    /**
     * The type of the constant
     */
    protected final URI mConstantType;

    /**
     * Chosen from the constant's own datatype and used whenever the compared literal has exactly
     * that type.
     */
    protected final FixedTypeComparator mTypeComparator;

    /**
     * Create a new {@link NumericConstantToLiteralComparator}.
     *
     * @param theConstant the constant value to compare against
     */
    public NumericConstantToLiteralComparator(Literal theConstant) {
        // The comparator is fixed here, so a non-numeric constant fails at construction with
        // IllegalArgumentException rather than at compare time.
        URI aTypeUri = theConstant.getDatatype();

        if (EvalUtil.INT_DATATYPES.contains(aTypeUri)) {
            mTypeComparator = INT_COMPARATOR;
        }
        else if (EvalUtil.LONG_DATATYPES.contains(aTypeUri)) {
            mTypeComparator = LONG_COMPARATOR;
        }
        else if (XMLSchema.FLOAT.equals(aTypeUri)) {
            mTypeComparator = FLOAT_COMPARATOR;
        }
        else if (XMLSchema.DECIMAL.equals(aTypeUri)) {
            // decimals are compared as doubles, which can lose precision
            mTypeComparator = DOUBLE_COMPARATOR;
        }
        else if (XMLSchema.DOUBLE.equals(aTypeUri)) {
            mTypeComparator = DOUBLE_COMPARATOR;
        }
        else {
            throw new IllegalArgumentException("The literal " + theConstant + " is not numeric");
        }

        mConstant = theConstant;
        mConstantType =theConstant.getDatatype();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean compare(Compare.Op theOp, Literal theLiteral) throws ValueProviderException {
        int aResult = 0;
        // Null when the literal is not numeric. In that case only equality can be answered.
        FixedTypeComparator aTypeComparator = getTypeComparator(theLiteral.getDatatype());

        if (aTypeComparator != null) {
            try {
                aResult = aTypeComparator.compare(mConstant, theLiteral);
            }
            catch (IllegalArgumentException ex) {
                // The comparator rejected the pair. Identical terms still answer EQ with true and
                // NE with false, and any other outcome raises the error.
                boolean aEq = mConstant.equals(theLiteral);

                ValueProviderException aError = new ValueProviderException("Incompatible datatypes during comparision", ex);

                if (aEq) {
                    return equalNotEqualComparison(theOp, true, false, aError);
                }
                else {
                    throw aError;
                }
            }

            // Turns the sign of the comparison into the answer for the requested operator.
            return intToBoolean(theOp, aResult);
        }
        else {
            // Non-numeric literal: EQ and NE use term equality, and the ordering operators throw.
            boolean aEq = mConstant.equals(theLiteral);
            return equalNotEqualComparison(theOp, aEq, !aEq, new ValueProviderException("Unsupported < > <= >= operations"));
        }
    }

    /**
     * Perform the indicated operation.
     *
     * @param theOp the operator defining the comparison type
     * @param theEqualResult the boolean to return if the arguments are equal
     * @param theNotEqualResult the boolean to return if they are not equal
     * @param theDefaultException the exception to throw if the operator does not indicate either equal or not equal
     * @return a boolean value
     * @throws ValueProviderException the default exception, for operators other than equal and not equal
     */
    private boolean equalNotEqualComparison(Compare.Op theOp, boolean theEqualResult, boolean theNotEqualResult, ValueProviderException theDefaultException) throws ValueProviderException {
        switch (theOp) {
            case EQ:
                return theEqualResult;
            case NE:
                return theNotEqualResult;
            default:
                throw theDefaultException;
        }
    }

    /**
     * The constant is the left operand, so GT means the constant is greater than the literal.
     */
    private boolean intToBoolean(Compare.Op theOp, int theResult) {
        switch (theOp) {
            case EQ:
                return theResult == 0;
            case NE:
                return theResult != 0;
            case GTE:
                return theResult >= 0;
            case GT:
                return theResult > 0;
            case LT:
                return theResult < 0;
            case LTE:
                return theResult <= 0;
            default:
                throw new IllegalArgumentException("Invalid or unknown operator");
        }
    }

    /**
     * Promotion order: decimal on either side wins and compares as double, then float, then
     * double, then long, and any other numeric mix uses the int comparator. So float with double
     * compares as float, and int with long compares as long.
     */
    private FixedTypeComparator getTypeComparator(URI theLiteralType) {
        // Mixed numeric types share one comparator; non-numeric types get none.
        if (mConstantType != theLiteralType && !mConstantType.equals(theLiteralType)) {
            if (EvalUtil.isNumericDatatype(theLiteralType)) {
                if (theLiteralType.equals(XMLSchema.DECIMAL) || mConstantType.equals(XMLSchema.DECIMAL)) {
                    return DOUBLE_COMPARATOR;
                }
                if (theLiteralType.equals(XMLSchema.FLOAT) || mConstantType.equals(XMLSchema.FLOAT)) {
                    return FLOAT_COMPARATOR;
                }
                if (theLiteralType.equals(XMLSchema.DOUBLE) || mConstantType.equals(XMLSchema.DOUBLE)) {
                    return DOUBLE_COMPARATOR;
                }
                if (EvalUtil.LONG_DATATYPES.contains(theLiteralType) || EvalUtil.LONG_DATATYPES.contains(mConstantType)) {
                    return LONG_COMPARATOR;
                }
                else {
                    return INT_COMPARATOR;
                }
            }
            else {
                return null;
            }
        }
        else {
            return mTypeComparator;
        }
    }

    @Override
    public Literal getConstant() {
        return mConstant;
    }

}
