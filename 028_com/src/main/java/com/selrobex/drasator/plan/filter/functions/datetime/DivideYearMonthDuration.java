/*
 * Divides a year-month duration literal by a numeric literal for the swrlb divideYearMonthDuration
 * function. It follows the same path as DivideDayTimeDuration: a type check in internalEvaluate,
 * then the shared CalendarUtils.divideDurationByNumber does the arithmetic.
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

public final class DivideYearMonthDuration extends AbstractFunction implements DateTimeFunction
{
	public DivideYearMonthDuration()
	{
        // Range.singleton(2) fixes the arity at exactly two.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#divideYearMonthDuration");
	}

	public DivideYearMonthDuration(final Expression theLeft, final Expression theRight)
	{
        this();
        // mArgs is set directly, with the duration as the left operand and the divisor as the
        // right.
        mArgs = Lists.newArrayList(theLeft, theRight);
	}

    private DivideYearMonthDuration(final DivideYearMonthDuration theExpr)
    {
        super(theExpr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs)
	{
		// Only a year-month duration is accepted here, so a day-time duration gives Error even
		// though the helper it calls is shared.
		if (assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) && assertNumericLiteral(theArgs[1])) {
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
	public DivideYearMonthDuration copy(){
		return new DivideYearMonthDuration(this);
	}
}
