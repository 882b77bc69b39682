/*
 * Divides two literals. A pair of numerics is promoted to a common datatype by getCommonDatatype,
 * and internalEvaluate branches on that type to divide. A day-time or year-month duration divided
 * by an xsd:double is handed to CalendarUtils. Any other combination, and any number-format or
 * arithmetic failure, ends in FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * The divide operator. Accepts 2 arguments that can be interpreted as
 * numerics.
 */

@Singleton
public final class Divide extends AbstractFunction implements MathFunction {

	public Divide() {
		// Takes two arguments and answers to both the XPath divide and the SWRL builtin divide
		// names.
		super(2, XPathFunctions.ontology().divide.stringValue(),
		      SWRLB.ontology().term("divide").stringValue());
	}


	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Literal aLeft = assertLiteral(theArgs[0]);
		Literal aRight = assertLiteral(theArgs[1]);

		URI aLeftDatatype = aLeft.getDatatype();
		URI aRightDatatype = aRight.getDatatype();

		if (EvalUtil.isNumericDatatype(aLeftDatatype) && EvalUtil.isNumericDatatype(aRightDatatype)) {
			try {
				// The promotion covers the whole pair: xsd:integer 7 over xsd:double 2.0 is
				// divided as doubles to 3.5.
				URI aDatatype = getCommonDatatype(aLeft.getDatatype(), aRight.getDatatype());

				Value aResult = null;

				if (aDatatype.equals(XMLSchema.INTEGER)) {
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.longValue() / aRight.longValue(), XMLSchema.INTEGER);
				}
				else if (aDatatype.equals(XMLSchema.DOUBLE)) {
					// Double division by zero does not throw: 1 / 0.0 gives positive infinity.
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.doubleValue() / aRight.doubleValue());
				}
				else if (aDatatype.equals(XMLSchema.DECIMAL)) {
                    BigDecimal left = aLeft.decimalValue();
                    BigDecimal right = aRight.decimalValue();
                    try {
                        // MathContext.UNLIMITED returns the exact quotient when one exists, so 1 /
                        // 4 gives 0.25. It throws ArithmeticException when the decimal expansion
                        // never ends.
                        aResult = DrasatorValueFactory.instance().createLiteral(left.divide(right, MathContext.UNLIMITED));
                    }                
                    catch(ArithmeticException exception)
                    {
                        // A quotient that never ends is cut to 24 places, rounded half up, so 1 /
                        // 3 gives 0.333333333333333333333333 with 24 threes. A zero divisor throws
                        // again here and is caught by the outer handler.
                        aResult = DrasatorValueFactory.instance().createLiteral(left.divide(right, 24, RoundingMode.HALF_UP));
                    }
                    
                }				
                else if (aDatatype.equals(XMLSchema.FLOAT)) {
					aResult = DrasatorValueFactory.instance().createLiteral(aLeft.floatValue() / aRight.floatValue());
				}

				return aResult;
			}
			catch (NumberFormatException e) {
				throw new FunctionEvaluationException(e);
			}
			catch (ArithmeticException e) {
				throw new FunctionEvaluationException(e);
			}
		}
		else if(aLeftDatatype != null && aRightDatatype != null) {
			if((aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_DAYTIME) ||
					aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_YEARMONTH)) &&
					aRightDatatype.equals(DrasatorValueFactory.XSD.DOUBLE)) {
				// Only a duration on the left with an xsd:double on the right reaches
				// CalendarUtils. The reverse order, or any other right-hand type, falls through to
				// the exception.
				return CalendarUtils.divideDuration(aLeft, aRight);
			}
		}

		throw new FunctionEvaluationException();
	}

	/**
	 * Returns a datatype which both <tt>left</tt> and <tt>right</tt> can be promoted
	 * to. Uses the following rules on those datatypes we support:
	 * <p>
	 * <ul>
	 * 	<li>If either one is DOUBLE, return double</li>
	 * 	<li>If either one is FLOAT, return float</li>
	 * 	<li>Otherwise return decimal</li>
	 * </ul>
	 *
	 * @param theLeftDatatype
	 * @param theRightDatatype
	 * @return
	 */
	protected URI getCommonDatatype(URI theLeftDatatype, URI theRightDatatype) {
		// Two xsd:integer values give xsd:decimal, so 7 / 2 gives 3.5. An xsd:integer with an
		// xsd:float gives xsd:float.
		URI aCommonType = XMLSchema.INTEGER;

		if (theLeftDatatype.equals(XMLSchema.DOUBLE)
		    || theRightDatatype.equals(XMLSchema.DOUBLE)) {
			aCommonType = XMLSchema.DOUBLE;
		}
		else if (theLeftDatatype.equals(XMLSchema.FLOAT)
		         || theRightDatatype.equals(XMLSchema.FLOAT)) {
			aCommonType = XMLSchema.FLOAT;
		}
		else if (theLeftDatatype.equals(XMLSchema.DECIMAL)
		         || theRightDatatype.equals(XMLSchema.DECIMAL)) {
			aCommonType = XMLSchema.DECIMAL;
		}
		else {
			aCommonType = XMLSchema.DECIMAL;
		}

		return aCommonType;
	}

	@Override
	public String toString() {
		return "divide";
	}

    public String getOpString() {
        return "/";
    }
}
