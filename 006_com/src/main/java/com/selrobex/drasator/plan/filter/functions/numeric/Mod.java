/*
 * Computes the remainder of two numeric literals as the SWRL mod builtin. internalEvaluate checks
 * both arguments, takes their common type from NumericFunctions.getCommonDatatype and computes the
 * remainder in long, double, BigDecimal or float arithmetic, keeping that type in the result. Any
 * other common type, and number-format or arithmetic failures, become FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Class implements the SWRL modulus function.
 */
public final class Mod extends AbstractFunction implements MathFunction {


  public Mod() {
    super(2,
    	  SWRLB.ontology().term("mod").stringValue());
  }
 
  @Override
  protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
	Literal aLeft = assertNumericLiteral(theArgs[0]);
	Literal aRight = assertNumericLiteral(theArgs[1]);

    try {
      URI aDatatype = NumericFunctions.getCommonDatatype(aLeft.getDatatype(), aRight.getDatatype());

      Value aResult = null;
      if(aDatatype.equals(XMLSchema.INTEGER)) {
          // Java's % keeps the sign of the dividend: -7 mod 3 gives -1 and 7 mod -3 gives 1. A
          // zero divisor throws ArithmeticException, caught below.
          aResult = DrasatorValueFactory.instance().createLiteral(aLeft.longValue() % aRight.longValue(), XMLSchema.INTEGER); 
      }
      else if(aDatatype.equals(XMLSchema.DOUBLE)) {
        // A zero divisor here gives NaN rather than an exception.
        aResult = DrasatorValueFactory.instance().createLiteral(aLeft.doubleValue() % aRight.doubleValue());
      }
      else if(aDatatype.equals(XMLSchema.DECIMAL)) {
        // BigDecimal.remainder throws ArithmeticException on a zero divisor.
        aResult = DrasatorValueFactory.instance().createLiteral(aLeft.decimalValue().remainder(aRight.decimalValue()));
      }
      else if(aDatatype.equals(XMLSchema.FLOAT)){
        aResult = DrasatorValueFactory.instance().createLiteral(aLeft.floatValue() % aRight.floatValue());
      }
      else {
        throw new FunctionEvaluationException();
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
  
  @Override
  public String getOpString() {
      return "%";
  }

}
