/*
 * Multiplies a day-time duration literal by a numeric literal for the swrlb
 * multiplyDayTimeDuration function. internalEvaluate checks that the first argument is a day-time
 * duration and the second is numeric. It then delegates the product to
 * CalendarUtils.multiplyDuration and returns that helper's ValueOrError unchanged.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class MultiplyDayTimeDuration extends AbstractFunction implements DateTimeFunction
{
	public MultiplyDayTimeDuration()
	{
        // The function has one IRI name and exactly two arguments.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#multiplyDayTimeDuration");
	}

	public MultiplyDayTimeDuration(final Expression theLeft, final Expression theRight)
	{
        this();
        // mArgs is filled directly, so the duration is the left operand and the factor is the
        // right one.
        mArgs = Lists.newArrayList(theLeft, theRight);
	}

    private MultiplyDayTimeDuration(final MultiplyDayTimeDuration theExpr)
    {
        super(theExpr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs)
	{
		// The casts happen only after both type checks succeed; any other combination, such as a
		// year-month duration or a non-numeric factor, gives Error.
		if(assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) && assertNumericLiteral(theArgs[1])) {
			return CalendarUtils.multiplyDuration((Literal) theArgs[0], (Literal) theArgs[1]);
		}
		return ValueOrError.Error;
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.plan.filter.functions.Function#accept(com.selrobex.drasator.plan.filter.ExpressionVisitor)
	 */
	@Override
	public void accept(final ExpressionVisitor theVisitor)
	{
		theVisitor.visit(this);
	}

	@Override
	public MultiplyDayTimeDuration copy(){
		return new MultiplyDayTimeDuration(this);
	}
}
