/*
 * Compares two arguments for equality or inequality using the long ids they provide, so equal ids
 * decide EQ without evaluating either value. evaluate passes the operator, both arguments and the
 * inherited literal comparator to the static isTrue, which SemiFastCompare also calls. When either
 * side yields -1, the whole comparison goes to DefaultCompare.isTrue with the same inputs.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Preconditions;

/**
 * <p>{@link Compare} for EQ and NE that compares the ids of both arguments, falling back to {@link DefaultCompare}
 * when an id is not available.</p>
 *
 */
public final class FastCompare extends Compare {

	// Uses id semantics, only applicable for EQ and NE
	public static FastCompare of(Op theOp, ProvidesLong theLeftArg, ProvidesLong theRightArg) {
		// Both arguments are typed ProvidesLong here because isTrue casts them to it. Any operator
		// other than EQ or NE is rejected by the constructor's check with
		// IllegalArgumentException.
		return new FastCompare(theOp, theLeftArg, theRightArg);
	}

	private FastCompare(Op theOp, Expression theLeftArg, Expression theRightArg) {
		super(theOp, theLeftArg, theRightArg);
		Preconditions.checkArgument(theOp == Op.EQ || theOp == Op.NE);
	}

	@Override
	public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
		return isTrue(theSoln, mOp, getFirstArg(), getSecondArg(), mLiteralComparator);
	}

	@Override
	public FastCompare copy() {
		// Copies both argument subtrees, so the new comparison shares no children with this one.
		return new FastCompare(mOp, getFirstArg().copy(), getSecondArg().copy());
	}

	static ValueOrError.Boolean isTrue(final ValueSolution theSoln, final Op theOp,
	                                          final Expression theLeft, final Expression theRight,
	                                          final LiteralComparator theLiteralComparator) {

		// Both casts assume the arguments implement ProvidesLong; a plain Expression here throws
		// ClassCastException. Both ids are read before either is checked.
		final long aLeft = ((ProvidesLong) theLeft).longValue(theSoln);
		final long aRight = ((ProvidesLong) theRight).longValue(theSoln);

		// If either id is -1 (for example left 7 and right -1), the result comes from
		// DefaultCompare evaluating the values. Otherwise equal ids such as 7 and 7 give True for
		// EQ and False for NE.
		if (aLeft == -1L || aRight == -1L) {
			return DefaultCompare.isTrue(theSoln, theOp, theLeft, theRight, theLiteralComparator);
		}

		// Only EQ and NE can reach this point, so anything that is not EQ is handled as NE.
		if (theOp == Op.EQ) {
			return ValueOrError.Boolean.of(aLeft == aRight);
		}
		else {
			return ValueOrError.Boolean.of(aLeft != aRight);
		}
	}

	@Override
	public String toString() {
		return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
	}
}
