/*
 * Multiplies two literals: two numeric operands are multiplied in their common numeric type, and a
 * day-time or year-month duration on the left times an xsd:double on the right is passed to
 * CalendarUtils.multiplyDuration. Every other combination throws FunctionEvaluationException.
 * Number-format and arithmetic failures in the numeric path are rethrown wrapped in that same
 * exception.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Class implements the SPARQL/XPATH '*' multiply function.
 */
public final class Multiply extends AbstractFunction implements MathFunction {


  public Multiply() {
    super(2,
    	  XPathFunctions.ontology().multiply.stringValue());
  }
 
  @Override
  protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
	Literal aLeft = assertLiteral(theArgs[0]);
	Literal aRight = assertLiteral(theArgs[1]);
	URI aLeftDatatype = aLeft.getDatatype();
    URI aRightDatatype = aRight.getDatatype();
	// The numeric test comes first, so the duration branch is reached only when at least one
	// operand is non-numeric.
	if(EvalUtil.isNumericDatatype(aLeftDatatype) && EvalUtil.isNumericDatatype(aRightDatatype)){

		
	    try {
	      URI aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
	
	      Value aResult = null;
	      if(aDatatype.equals(XMLSchema.INTEGER)) {
	          // Long multiplication wraps silently on overflow; no ArithmeticException is raised
	          // for it.
	          aResult = DrasatorValueFactory.instance().createLiteral(aLeft.longValue() *
	                                                               aRight.longValue(), XMLSchema.INTEGER); 
	      }
	      else if(aDatatype.equals(XMLSchema.DOUBLE)) {
	        aResult = DrasatorValueFactory.instance().createLiteral(aLeft.doubleValue() *
	                                                             aRight.doubleValue());
	      }
	      else if(aDatatype.equals(XMLSchema.DECIMAL)) {
	        // BigDecimal multiplication is exact and the result's scale is the sum of the operand
	        // scales: 1.5 times 2.25 gives 3.375.
	        aResult = DrasatorValueFactory.instance().createLiteral(aLeft.decimalValue().multiply(aRight.decimalValue()));
	      }
	      else if(aDatatype.equals(XMLSchema.FLOAT)){
	        aResult = DrasatorValueFactory.instance().createLiteral(aLeft.floatValue() * aRight.floatValue());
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
	else if(aLeftDatatype != null && aRightDatatype != null && (aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_DAYTIME) ||
						  aLeftDatatype.equals(DrasatorValueFactory.XSD.DURATION_YEARMONTH)) &&
						  aRightDatatype.equals(DrasatorValueFactory.XSD.DOUBLE)){
		return CalendarUtils.multiplyDuration(aLeft, aRight);
	}
	else{
		throw new FunctionEvaluationException();
	}
  }
  
  @Override
  public String toString() {
	  return "multiply";
  }
  
  @Override
  public String getOpString() {
      return "*";
  }

}
