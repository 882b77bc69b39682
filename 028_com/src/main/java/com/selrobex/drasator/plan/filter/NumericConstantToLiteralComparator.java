/*
 * Evaluates a comparison operator between one fixed numeric constant and each incoming literal.
 * The constant's datatype and same-type comparator are captured once. For each literal, that
 * comparator is reused when the types match, and a promoted numeric comparator is chosen when both
 * are numeric. Otherwise only equality and inequality can be answered, from term equality.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

class NumericConstantToLiteralComparator implements ConstantToLiteralComparator {

	private final com.drasator.stark.Literal mConstant;
	private final Datatype mConstantType;
	private final FixedTypeComparator mTypeComparator;

	/**
	 * Requires a numeric constant; the assertion checks this only when assertions are enabled.
	 */
	NumericConstantToLiteralComparator(Literal theConstant) {
		assert XMLDatatypes.isNumericDatatype(theConstant.datatype());
		mConstantType = theConstant.datatype();
		mTypeComparator = LiteralComparator.getTypeComparator(mConstantType);
		mConstant = theConstant;
	}

	/**
	 * Compares {@code theLiteral} with the constant using the comparison operator
	 * 
	 * @param theOp The Comparison operator
	 * @param theLiteral The Literal to compare against
	 * @return The result of the comparison or an error
	 */
	@Override
	public ValueOrError.Boolean compare(Compare.Op theOp, Literal theLiteral) {
		final Datatype aDatatype = theLiteral.datatype();
		final FixedTypeComparator aTypeComparator = getTypeComparator(aDatatype);
		if (aTypeComparator != null) {
			final ValueOrError.Int aResult = aTypeComparator.compare(mConstant, theLiteral);
			// A comparator error still lets EQ and NE succeed when the two terms are identical;
			// every other case in this branch stays an error.
			if (aResult.isError()) {
				final boolean aEq = mConstant.equals(theLiteral);
				if (aEq) {
					return equalNotEqualComparison(theOp, ValueOrError.Boolean.True, ValueOrError.Boolean.False);
				}
				return ValueOrError.Boolean.Error;
			}
			return intToBoolean(theOp, aResult.intValue());
		} else {
			// The literal is not comparable as a number: EQ answers term equality, NE its
			// negation, and ordering operators give an error.
			final ValueOrError.Boolean aEq = ValueOrError.Boolean.of(mConstant.equals(theLiteral));
			return equalNotEqualComparison(theOp, aEq, aEq.neg());
		}

	}

	private ValueOrError.Boolean equalNotEqualComparison(Compare.Op theOp, ValueOrError.Boolean theEqualResult, ValueOrError.Boolean theNotEqualResult) {
		switch (theOp) {
			case EQ:
				return theEqualResult;
			case NE:
				return theNotEqualResult;
			default:
				return ValueOrError.Boolean.Error;
		}
	}

	/**
	 * Maps a three-way result to a boolean; for example, a result of -1 gives true for LTE and
	 * false for GT.
	 */
	private ValueOrError.Boolean intToBoolean(Compare.Op theOp, final int theResult) {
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

	@Override
	public Literal getConstant() {
		return mConstant;
	}

	/**
	 * Example: an INT constant against a DECIMAL literal maps to INT_GROUP and BIG_DECIMAL_GROUP,
	 * which promote to BIG_DECIMAL_GROUP, whose comparator is the decimal one.
	 */
	private FixedTypeComparator getTypeComparator(Datatype theLiteralType) {
		if (mConstantType == theLiteralType) {
			return mTypeComparator;
		} else if (XMLDatatypes.isNumericDatatype(theLiteralType)) {
			return LiteralComparator.getNumericalTypeComparator(mConstantType, theLiteralType);
		}
		return null;
	}
}
