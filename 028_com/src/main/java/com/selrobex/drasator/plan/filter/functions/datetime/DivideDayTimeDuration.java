/*
 * Divides a day-time duration literal by a numeric literal for the swrlb divideDayTimeDuration
 * function. internalEvaluate only checks the types of the two arguments and hands the arithmetic
 * to CalendarUtils.divideDurationByNumber, which DivideYearMonthDuration also uses.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class DivideDayTimeDuration extends AbstractFunction implements DateTimeFunction
{
	public DivideDayTimeDuration()
	{
        // The arity is exactly two, and the function has one IRI name.
        super(2, "http://www.w3.org/2003/11/swrlb#divideDayTimeDuration");
	}

	public DivideDayTimeDuration(final Expression theLeft, final Expression theRight)
	{
        this();
        // The two-operand constructor fills mArgs directly in left-then-right order, so the
        // duration comes first and the divisor second.
        mArgs = Lists.newArrayList(theLeft, theRight);
	}

    private DivideDayTimeDuration(final DivideDayTimeDuration theExpr)
    {
        super(theExpr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs)
	{
		// Both checks must pass before the casts, so a year-month duration or a non-numeric
		// divisor gives Error without reaching CalendarUtils.
		if(assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) && assertNumericLiteral(theArgs[1])) {
			return CalendarUtils.divideDurationByNumber((Literal) theArgs[0], (Literal) theArgs[1]);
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
	public DivideDayTimeDuration copy(){
		return new DivideDayTimeDuration(this);
	}
}
