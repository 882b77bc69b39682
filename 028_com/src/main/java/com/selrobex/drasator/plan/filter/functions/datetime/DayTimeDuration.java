/*
 * Builds a day-time duration literal from day, hour, minute and second arguments, with an optional
 * boolean fifth argument that gives the sign. internalEvaluate checks the first four arguments as
 * literals, resolves the sign and reads the numbers. nullifyZero then drops the zero fields, and
 * the rest go to the JAXP DatatypeFactory with the year and month fields left unset.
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

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public final class DayTimeDuration extends AbstractFunction implements DateTimeFunction
{
	/**
	 * Accepts four or five arguments and is registered under a single swrlb IRI name.
	 */
	DayTimeDuration()
	{
		super(Range.closed(4, 5), Values.iri("http://www.w3.org/2003/11/swrlb#dayTimeDuration").toString());
	}

	public DayTimeDuration(final List<Expression> theArgs)
	{
		this();
		setArgs(theArgs);
	}

	private DayTimeDuration(final DayTimeDuration theExpr)
	{
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs)
	{
		if(assertLiteral(theArgs[0]) && assertLiteral(theArgs[1])&& assertLiteral(theArgs[2]) && assertLiteral(theArgs[3]) ) {

			final Literal aDaysLit = (Literal) theArgs[0];
			final Literal aHourslit = (Literal) theArgs[1];
			final Literal aMinLit = (Literal) theArgs[2];
			final Literal aSecLit = (Literal) theArgs[3];

			// With exactly four arguments the duration is positive, so only a fifth argument can
			// make it negative.
			boolean isPositive = theArgs.length<5;

			// A fifth argument that is not a boolean literal is an error.
			if(!isPositive && assertTypedLiteral(theArgs[4], Datatype.BOOLEAN)) {
           final Literal aIsPosLit = (Literal) theArgs[4];
				isPositive = Literal.booleanValue(aIsPosLit);
			}
			else if(!isPositive) {
				return ValueOrError.Error;
			}

			try {
				// Zero components become null so the factory leaves them unset: days 1, hours 0,
				// minutes 30 and seconds 0 give P1DT30M rather than P1DT0H30M0S.
				BigInteger days = nullifyZero(Literal.integerValue(aDaysLit));
				BigInteger hours = nullifyZero(Literal.integerValue(aHourslit));
				BigInteger minutes = nullifyZero(Literal.integerValue(aMinLit));
				BigDecimal seconds = nullifyZero(Literal.decimalValue(aSecLit));

				// If every component was zero, days is set back to zero, because newDuration
				// rejects a duration with all fields unset; the result is a zero-length duration.
				if(days==null && hours==null && minutes==null && seconds==null ) {
					days = BigInteger.ZERO;
				}

				final DatatypeFactory aFactory = Values.DATATYPE_FACTORY;

				// Years and months are passed as null so the result stays within the day-time
				// subtype.
				final Duration theDuration = aFactory.newDuration(isPositive ,(BigInteger) null,(BigInteger) null,days, hours,minutes,seconds);

				return ValueOrError.General.of(Values.literal(theDuration, Datatype.DURATION_DAYTIME));
			} catch (final NumberFormatException e) {
				return ValueOrError.Error;
			}
		}

		return ValueOrError.Error;
	}

	private BigInteger nullifyZero(BigInteger theInteger){
		return theInteger.equals(BigInteger.ZERO)? null: theInteger;
	}

	/**
	 * BigDecimal.equals also compares scale, so a seconds value of 0.0 does not equal ZERO and is
	 * kept as an explicit field.
	 */
	private BigDecimal nullifyZero(BigDecimal theDecimal){
		return theDecimal.equals(BigDecimal.ZERO)?null: theDecimal;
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
	public DayTimeDuration copy(){
		return new DayTimeDuration(this);
	}
}
