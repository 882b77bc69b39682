package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Corresponds to a subtraction expression.  Both operands may be numeric; otherwise the first operand must be a datetime literal, with a duration or a literal of the same datatype as the second operand, or a duration, with a duration of the same datatype as the second operand.</p>
 *
 */
public final class Subtract extends AbstractFunction implements MathFunction {

	public Subtract() {
		super(2, new String[] { XPathFunctions.ontology().subtract.stringValue(), SWRLB.ontology().term("subtract").stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Literal aLeft = assertLiteral(theArgs[0]);
		Literal aRight = assertLiteral(theArgs[1]);
		URI aLeftDatatype = aLeft.getDatatype();
		URI aRightDatatype = aRight.getDatatype();

		// Anything that is not numeric on both sides goes to the date and duration rules, so a
		// number paired with a non-number ends in the exception below.
		if (!( EvalUtil.isNumericDatatype(aLeftDatatype) && EvalUtil.isNumericDatatype(aRightDatatype) )) {
			// The datatype checks below call equals on both datatypes, so a literal without a
			// datatype skips straight to the exception.
			if (aLeftDatatype != null && aRightDatatype != null) {
				if ((aLeftDatatype.equals(DrasatorValueFactory.XSD.DATE)) || (aLeftDatatype.equals(DrasatorValueFactory.XSD.TIME)) || (aLeftDatatype.equals(DrasatorValueFactory.XSD.DATETIME))) {
					// If the left argument is a datetime then the right argument has to
					// be a duration or of the same datatype
					if (aRightDatatype.equals(DrasatorValueFactory.XSD.DURATION_DAYTIME) || aRightDatatype.equals(DrasatorValueFactory.XSD.DURATION_YEARMONTH)) {
						// A date, time or dateTime minus either kind of duration.
						return CalendarUtils.subtractDurationFromCalendar(aLeft, aRight);
					}
					else if (aRightDatatype.equals(aLeftDatatype)) {
						// Two values of the same calendar type, e.g. a date minus a date; a date
						// minus a time does not match and fails.
						return CalendarUtils.subtractCalendars(aLeft, aRight);
					}
				}
				else if ((aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_DAYTIME)) || (aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_YEARMONTH))) {
					if (aRightDatatype.equals(aLeftDatatype)) {
						return CalendarUtils.subtractDurations(aLeft, aRight);
					}
				}
			}
			throw new FunctionEvaluationException();
		}

		try {
			// Both operands are promoted to one shared type, so the branch below follows that
			// common type rather than each operand's own.
			URI aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

			Value aResult = null;
			if (aDatatype.equals(XMLSchema.INTEGER)) {
				// Integers subtract as long values; e.g. 7 - 10 gives integer -3.
				aResult = DrasatorValueFactory.instance().createLiteral(aLeft.longValue() - aRight.longValue(), XMLSchema.INTEGER);
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				aResult = DrasatorValueFactory.instance().createLiteral(aLeft.doubleValue() - aRight.doubleValue());
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				aResult = DrasatorValueFactory.instance().createLiteral(aLeft.decimalValue().subtract(aRight.decimalValue()));
			}
			else if(aDatatype.equals(XMLSchema.FLOAT)) {
				aResult = DrasatorValueFactory.instance().createLiteral(aLeft.floatValue() - aRight.floatValue());
			}
			return aResult;
		}
		catch(NumberFormatException e) {
			// Unparsable lexical forms become evaluation errors instead of escaping as raw
			// exceptions.
			throw new FunctionEvaluationException(e);
		}
		catch(ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "subtract";
	}

	@Override
	public String getOpString() {
		return "-";
	}
}
