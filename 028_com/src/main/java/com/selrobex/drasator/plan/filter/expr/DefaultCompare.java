/*
 * Compares two evaluated operands with the inherited operator and literal comparator, through a
 * chain of isTrue overloads. Any ValueOrError argument that is an error makes the result Error.
 * The final overload, on plain values, handles nulls, sends pairs of literals to the comparator
 * and judges other pairs by equality alone. The mixed overloads apply the same rules when only one
 * side is still a ValueOrError.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * A comparison that evaluates both arguments and compares the resulting values
 */
public final class DefaultCompare extends Compare {

	public DefaultCompare(Op theOp, Expression theLeftArg, Expression theRightArg) {
		super(theOp, theLeftArg, theRightArg);
	}

	private DefaultCompare(Compare theCompare) {
		super(theCompare);
	}

	@Override
	public Compare copy() {
		return new DefaultCompare(this);
	}

	@Override
	public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
		return isTrue(theSoln, mOp, getFirstArg(), getSecondArg(), mLiteralComparator);
	}

	public static ValueOrError.Boolean isTrue(ValueSolution theSoln, Op theOp, Expression theLeft, Expression theRight, LiteralComparator theLiteralComparator) {
		return isTrue(theOp, theLeft.evaluate(theSoln), theRight.evaluate(theSoln), theLiteralComparator);
	}

	static ValueOrError.Boolean isTrue(Op theOp, ValueOrError theLeft, ValueOrError theRight, LiteralComparator theLiteralComparator) {
		if (theLeft.isError() || theRight.isError()) {
			return ValueOrError.Boolean.Error;
		}

		return isTrue(theOp, theLeft.value(), theRight.value(), theLiteralComparator);
	}

	static ValueOrError.Boolean isTrue(Op theOp, Value theLeft, ValueOrError theRight, LiteralComparator theLiteralComparator) {
		if (theRight.isError()) {
			return ValueOrError.Boolean.Error;
		}

		return isTrue(theOp, theLeft, theRight.value(), theLiteralComparator);
	}

	static ValueOrError.Boolean isTrue(Op theOp, ValueOrError theLeft, Value theRight, LiteralComparator theLiteralComparator) {
		if (theLeft.isError()) {
			return ValueOrError.Boolean.Error;
		}

		return isTrue(theOp, theLeft.value(), theRight, theLiteralComparator);
	}

	static ValueOrError.Boolean isTrue(Op theOp, Value theLeft, Value theRight, LiteralComparator theLiteralComparator) {
		// A null on exactly one side makes only NE true. Nulls on both sides make only EQ true, so
		// null >= null is False.
		if (theLeft == null && theRight != null) {
			return ValueOrError.Boolean.of(theOp == Op.NE);
		}
		else if (theLeft != null && theRight == null) {
			return ValueOrError.Boolean.of(theOp == Op.NE);
		}
		else if (theLeft == null) {
			return ValueOrError.Boolean.of(theOp == Op.EQ);
		}

		if ((theLeft instanceof Literal) && (theRight instanceof Literal)) {
			return theLiteralComparator.compare((Literal)theLeft, (Literal)theRight, theOp);
		}
		else {
			switch (theOp) {
				case EQ:
					return ValueOrError.Boolean.of(theLeft.equals(theRight));
				case NE:
					return ValueOrError.Boolean.of(!theLeft.equals(theRight));
				// Ordering operators on any pair that is not two literals, such as a literal
				// against a resource, give False rather than an error.
				default:
					return ValueOrError.Boolean.False;
			}
		}
	}
}
