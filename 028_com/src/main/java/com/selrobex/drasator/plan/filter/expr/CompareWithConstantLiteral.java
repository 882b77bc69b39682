/*
 * Compares a constant left operand against a right expression through a comparator prepared for
 * the constant, so only the right side is evaluated for each solution. Literal right values go to
 * the prepared comparator. Other values support only EQ and NE against the comparator's constant.
 * When the left argument is replaced, the comparator is rebuilt from the new argument's value, or
 * set to the error comparator if that value is not a literal.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ConstantToLiteralComparator;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparatorFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * A comparison of a constant on the left with an expression on the right, using a comparator prepared for the constant
 */
public final class CompareWithConstantLiteral extends Compare {
	private ConstantToLiteralComparator mComparator;

	public CompareWithConstantLiteral(Op theOp, Constant theLeftArg, Expression theRightArg, ConstantToLiteralComparator theComparator) {
		super(theOp, theLeftArg, theRightArg);

		mComparator = theComparator;
	}

	private CompareWithConstantLiteral(CompareWithConstantLiteral theCompare) {
		super(theCompare);

		mComparator = theCompare.mComparator;
	}

	@Override
	public ValueOrError evaluate(ValueSolution theSolution) {
		Value aConstant = mComparator.getConstant();

		ValueOrError aRight = getSecondArg().evaluate(theSolution);
		if (aRight.isError()) {
			// An error on the right makes NE true and every other operator False, never an error
			// result.
			return ValueOrError.Boolean.of(mOp == Op.NE);
		}

		Value aRightVal = aRight.value();

		if (aRightVal instanceof Literal) {
			return mComparator.compare(mOp, (Literal)aRightVal);
		}
		else {
			switch (mOp) {
				case EQ:
					return ValueOrError.Boolean.of(aConstant.equals(aRightVal));
				case NE:
					return ValueOrError.Boolean.of(!aConstant.equals(aRightVal));
				// Ordering operators against a non-literal value, such as a resource, give False.
				default:
					return ValueOrError.Boolean.False;
			}
		}
	}

	@Override
	public CompareWithConstantLiteral copy() {
		return new CompareWithConstantLiteral(this);
	}

	@Override
	public void replaceArg(Expression theOldChild, Expression theNewChild) {
		super.replaceArg(theOldChild, theNewChild);

		// The left side is the important side here
		if (theNewChild == getFirstArg()) {
			mComparator = null;

			// The new left argument is evaluated with a null solution, so it must be an expression
			// that yields its value without bindings, such as a Constant.
			ValueOrError aConstant = theNewChild.evaluate(null);

			if (!aConstant.isError() && aConstant.value() instanceof Literal) {
				mComparator = ConstantToLiteralComparatorFactory.create((Literal)aConstant.value());
			}
			else {
				mComparator = ConstantToLiteralComparator.Error;
			}
		}
	}
}
