/*
 * Evaluates the two-argument swrlb addDayTimeDurationToDateTime function. When the first argument
 * is an xsd:dateTime literal and the second a dayTimeDuration literal, it calls
 * CalendarUtils.addDurationToCalendar. That method adds the duration to a clone of the calendar
 * and returns a literal of the first argument's datatype. Any other input gives
 * ValueOrError.Error.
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

public final class AddDayTimeDurationToDateTime extends AbstractFunction implements DateTimeFunction {
	public AddDayTimeDurationToDateTime() {
		super(2, "http://www.w3.org/2003/11/swrlb#addDayTimeDurationToDateTime");
	}

	public AddDayTimeDurationToDateTime(Expression theLeft, Expression theRight) {
		this();
		// Argument order matters: evaluation reads the dateTime from index 0 and the duration from
		// index 1.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private AddDayTimeDurationToDateTime(AddDayTimeDurationToDateTime theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value ... theArgs) {
		// Because && short-circuits, the casts below run only after both datatype checks pass.
		if (assertTypedLiteral(theArgs[0], Datatype.DATETIME) && assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
			return CalendarUtils.addDurationToCalendar((Literal)theArgs[0], (Literal) theArgs[1]);
		}

		return ValueOrError.Error;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AddDayTimeDurationToDateTime copy() {
		return new AddDayTimeDurationToDateTime(this);
	}
}
