/*
 * Computes the factorial of one non-negative whole-number argument and keeps the input's datatype
 * family in the result. Each datatype branch checks that the value is whole and non-negative,
 * converts it to an int and calls the recursive factorial helper. The helper's checked
 * multiplication throws ArithmeticException when the int range overflows. That exception, and any
 * rejected input, becomes FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.math.DoubleMath;
import com.google.common.math.IntMath;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * The operation returns the factorial of the input
 */
public class Factorial extends AbstractFunction implements MathFunction {

	public Factorial() {
		super(1, LeviathanFunctions.ontology().factorial.stringValue());
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			
			URI aDatatype = aArg.getDatatype();

			if ((aDatatype.equals(XMLSchema.INTEGER)
			    || aDatatype.equals(XMLSchema.INT)) && aArg.intValue() >= 0) {
				int aValue = aArg.intValue();
				Value aResult = DrasatorValueFactory.instance().createLiteral(factorial(aValue));
				return aResult;
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE) && DoubleMath.isMathematicalInteger(aArg.doubleValue())&& aArg.doubleValue() >= 0) {
				//Check for possible conversion error
				double aValue = aArg.doubleValue();
				// The wholeness check has already ruled out fractions, so UNNECESSARY rounding
				// only rejects values outside the int range. An input of 5.0 gives 120.0.
				Value aResult = DrasatorValueFactory.instance().createLiteral(((double)(factorial(DoubleMath.roundToInt(aValue, RoundingMode.UNNECESSARY)))));
				return aResult;
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)&& DoubleMath.isMathematicalInteger(aArg.doubleValue())&& aArg.doubleValue() >= 0) {
				double aValue = aArg.doubleValue();
				// The decimal is checked through its double value, and the int result is rebuilt
				// as a BigDecimal, so 4 gives 24.
				Value aResult = DrasatorValueFactory.instance().createLiteral(new BigDecimal(((double)(factorial(DoubleMath.roundToInt(aValue, RoundingMode.UNNECESSARY))))));
				return aResult;
			}
			else if (aDatatype.equals(XMLSchema.FLOAT) && aArg.floatValue() == Math.round(aArg.floatValue()) && aArg.floatValue() >= 0) {
				double aValue = aArg.doubleValue();
				Value aResult = DrasatorValueFactory.instance().createLiteral(((float)(factorial(DoubleMath.roundToInt(aValue, RoundingMode.UNNECESSARY)))));
				return aResult;
			}
			else {
				throw new FunctionEvaluationException();
			}
		
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}
	
    private Integer factorial(Integer theVal) {
    	// Both 0 and 1 return 1, which also ends the recursion.
    	if (theVal <= 1) {
    		return 1;
    	}

    	// checkedMultiply throws once the product leaves the int range. 12 gives 479001600, while
    	// 13 would need 6227020800 and fails.
    	return IntMath.checkedMultiply(theVal, factorial(theVal - 1));
    }

	@Override
	public String toString() {
		return "factorial";
	}

    public String getOpString() {
        return toString();
    }

}
