/*
 * Implements the swrlb yearMonthDuration builtin: it builds an xsd yearMonthDuration literal from
 * integer years and months plus an optional boolean sign. Two arguments give a positive duration.
 * With three, the third must be a boolean, and true means positive.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Range;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import javax.xml.datatype.Duration;

public final class YearMonthDuration extends AbstractFunction implements DateTimeFunction {

	/**
	 * Package-private. The public list constructor delegates here before setting its arguments.
	 */
	YearMonthDuration() {
		super(Range.closed(2, 3), "http://www.w3.org/2003/11/swrlb#yearMonthDuration");
	}

	public YearMonthDuration(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}

	private YearMonthDuration(final YearMonthDuration theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (assertIntegerLiteral(theArgs[0]) &&
			assertIntegerLiteral(theArgs[1])) {

			final Literal aYear = (Literal) theArgs[0];
			final Literal aMonth = (Literal) theArgs[1];

			// The duration is positive by default only when the sign argument is absent. With
			// three arguments the sign comes from the boolean, and a non-boolean third argument is
			// an error.
			boolean aIsPositive = theArgs.length != 3;
			if (!aIsPositive && assertTypedLiteral(theArgs[2], Datatype.BOOLEAN)) {
				aIsPositive = Literal.booleanValue((Literal) theArgs[2]);
			}
			else if (!aIsPositive) {
				return ValueOrError.Error;
			}

			try {
				final Duration theDuration = CalendarUtils.newDurationYearMonth(aIsPositive,
						Literal.longValue(aYear), Literal.longValue(aMonth));
				return ValueOrError.General.of(Values.literal(theDuration, Datatype.DURATION_YEARMONTH));
			}
			catch (NumberFormatException e) {
				// A NumberFormatException from reading the year or month, or from building the
				// duration, becomes an error value instead of propagating.
				return ValueOrError.Error;
			}
		}
		else {
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public YearMonthDuration copy() {
		return new YearMonthDuration(this);
	}
}
