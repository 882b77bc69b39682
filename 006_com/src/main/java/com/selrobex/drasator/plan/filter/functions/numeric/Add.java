/*
 * Implements the binary + operator. Two numeric literals are added in a datatype chosen from both
 * inputs. A date, time or dateTime plus a duration yields a shifted calendar value, and two
 * durations of the same kind are summed. Any other pair raises FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.google.inject.Singleton;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>A {@link Function} which supports the XPath Math add operator.</p>
 * 
 *
 */
@Singleton
public final class Add extends AbstractFunction implements MathFunction {

	public Add() {
		super(2, XPathFunctions.ontology().add.stringValue());
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aLeft = assertLiteral(theArgs[0]);
		Literal aRight = assertLiteral(theArgs[1]);

		final URI aLeftDatatype = aLeft.getDatatype();
		final URI aRightDatatype = aRight.getDatatype();

		if (EvalUtil.isNumericDatatype(aLeftDatatype) && EvalUtil.isNumericDatatype(aRightDatatype)) {
			try {
				// NumericFunctions picks which datatype the arithmetic uses, and the branches
				// below read both operands in that type. For example, "2"^^xsd:integer +
				// "3"^^xsd:integer gives 5 typed xsd:integer through long addition.
				final URI aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

				// Stays null if the common datatype matches none of the four branches, and that
				// null is then returned.
				Value aResult = null;

				if (aDatatype.equals(XMLSchema.INTEGER)) {
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.longValue() + aRight.longValue(), XMLSchema.INTEGER);
				}
				else if (aDatatype.equals(XMLSchema.DOUBLE)) {
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.doubleValue() + aRight.doubleValue());
				}
				else if (aDatatype.equals(XMLSchema.DECIMAL)) {
					// BigDecimal addition is exact, so 0.1 + 0.2 gives 0.3 with no rounding.
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.decimalValue().add(aRight.decimalValue()));
				}
				else if (aDatatype.equals(XMLSchema.FLOAT)) {
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.floatValue() + aRight.floatValue());
				}
				// if all else fails, leave it be

				return aResult;
			}
			catch (NumberFormatException e) {
				throw new FunctionEvaluationException(e);
			}
			catch (ArithmeticException e) {
				throw new FunctionEvaluationException(e);
			}
		}
		else if (aLeftDatatype != null && aRightDatatype != null) {
			// Order matters here. Only a date, time or dateTime on the left with a day-time or
			// year-month duration on the right is accepted, so a duration plus a date reaches the
			// exception below.
			if ((aLeftDatatype.equals(DrasatorValueFactory.XSD.DATE) || aLeftDatatype.equals(DrasatorValueFactory.XSD.TIME) || aLeftDatatype.equals(DrasatorValueFactory.XSD.DATETIME))
					&& (aRightDatatype.equals(DrasatorValueFactory.XSD.DURATION_DAYTIME) || aRightDatatype.equals(DrasatorValueFactory.XSD.DURATION_YEARMONTH))) {
				return CalendarUtils.addDurationToCalendar(aLeft, aRight);
			}
			else if ((aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_DAYTIME) || aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_YEARMONTH))
					&& aRightDatatype.equals(aLeftDatatype)) {
				// Both durations must have the exact same datatype, so a day-time duration plus a
				// year-month duration falls through and throws.
				return CalendarUtils.addDurations(aLeft, aRight);

			}

			throw new FunctionEvaluationException();
		}
		else {
			// Reached when an operand is not numeric and at least one datatype is null.
			throw new FunctionEvaluationException();
		}
	}

	@Override
	public String toString() {
		return "add";
	}

	@Override
	public String getOpString() {
		return "+";
	}
}
