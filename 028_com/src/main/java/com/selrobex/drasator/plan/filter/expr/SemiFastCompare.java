package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

/**
 * <p>Optimized version of {@link DefaultCompare} where the right side is provided long id.</p>
 * <p>Uses ID inline semantics on the right side, but not on the left.</p>
 *
 */
public final class SemiFastCompare extends Compare {

	// Uses id semantics on the right arg only
	public static SemiFastCompare of(Op theOp, Expression theLeftArg, ProvidesLong theRightArg) {
		return new SemiFastCompare(theOp, theLeftArg, theRightArg);
	}

	private SemiFastCompare(Op theOp, Expression theLeftArg, Expression theRightArg) {
		super(theOp, theLeftArg, theRightArg);
	}

	private SemiFastCompare(SemiFastCompare theCompare) {
		super(theCompare);
	}

	@Override
	public SemiFastCompare copy() {
		return new SemiFastCompare(this);
	}

	@Override
	public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
		return isTrue(theSoln, mOp, getFirstArg(), getSecondArg());
	}

	private ValueOrError.Boolean isTrue(ValueSolution theSoln, Op theOp, Expression theLeft, Expression theRight) {
		final ValueOrError aLeftVal = theLeft.evaluate(theSoln);

		// A left error short-circuits, and the right argument is never evaluated.
		if (aLeftVal.isError()) {
			return ValueOrError.Boolean.Error;
		}

		final Value aLeft = aLeftVal.value();

		// Only a resource on the left whose argument provides an id goes through the id
		// comparison. Other values are compared by value with the literal comparator.
		if (aLeft instanceof Resource && theLeft instanceof ProvidesLong) {
			return FastCompare.isTrue(theSoln, theOp, theLeft, theRight, mLiteralComparator);
		}

		// The left value is reused from above; only the right argument is evaluated here.
		return DefaultCompare.isTrue(theOp, aLeft, theRight.evaluate(theSoln), mLiteralComparator);
	}
}
