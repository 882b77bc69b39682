/*
 * Divides two numeric literals and truncates the quotient to a whole number, returned as an
 * xsd:integer literal. internalEvaluate checks both arguments, asks getCommonDatatype for the type
 * to compute in, divides in double, BigDecimal or float arithmetic and narrows the quotient to
 * long. Number-format and arithmetic failures during the division, and a common type matching no
 * branch, become FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Class implements the SWRL integer dividence function.
 */
public final class IntegerDivide extends AbstractFunction implements MathFunction {


  /**
   * Fixes the argument count at two and registers the XPath integer-divide IRI and the SWRL
   * builtin IRI.
   */
  public IntegerDivide() {
    super(2,
    	  XPathFunctions.ontology().integer_divide.stringValue(), SWRLB.ontology().term("integerDivide").stringValue());
  }
 
  @Override
  protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
	// The argument checks run before the try, so anything they throw bypasses the wrapping catches
	// below.
	Literal aLeft = assertNumericLiteral(theArgs[0]);
	Literal aRight = assertNumericLiteral(theArgs[1]);

    try {
      URI aDatatype = getCommonDatatype(aLeft.getDatatype(), aRight.getDatatype());

      Value aResult = null;
      long result = 0;
      if(aDatatype.equals(XMLSchema.INTEGER)) {
          result = aLeft.longValue() / aRight.longValue();
      }
      else if(aDatatype.equals(XMLSchema.DOUBLE)) {
        // The cast truncates toward zero: 7.9 / 2.0 is 3.95 and gives 3, -7.9 / 2.0 gives -3. A
        // zero divisor gives an infinite or NaN double, which the cast turns into Long.MAX_VALUE,
        // Long.MIN_VALUE or 0 rather than an exception.
        result = (long)(aLeft.doubleValue() / aRight.doubleValue());
      }
      else if(aDatatype.equals(XMLSchema.DECIMAL)) {
        // truncating division, so non-terminating quotients do not fail
        result = aLeft.decimalValue().divideToIntegralValue(aRight.decimalValue()).longValue();
      }
      else if(aDatatype.equals(XMLSchema.FLOAT)){
        result = (long) (aLeft.floatValue() / aRight.floatValue());
      }
      else {
        throw new FunctionEvaluationException();
      }
      
      // Whatever the operand types, a successful result is typed xsd:integer.
      aResult = DrasatorValueFactory.instance().createLiteral(result, XMLSchema.INTEGER);
      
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
  public String toString() {
	  return "integerDivide";
  }
  
  @Override
  public String getOpString() {
      return "i/";
  }
  
  /**
   * Determine the supertype of the two supplied datatypes, that both supplied types can be safely promoted to.
   * 
   * @param theLeftDatatype The left-argument datatype.
   * @param theRightDatatype The right-argument datatype.
   * @return xsd:double or xsd:float if either datatype is one of these; otherwise this method simply returns
   * xsd:decimal. 
   */
  protected URI getCommonDatatype(URI theLeftDatatype, URI theRightDatatype) {
	  // Double outranks float, which outranks decimal; any other pair, such as two xsd:integer
	  // operands, also resolves to xsd:decimal.
	  URI aCommonType = XMLSchema.INTEGER;
	  if(theLeftDatatype.equals(XMLSchema.DOUBLE) || theRightDatatype.equals(XMLSchema.DOUBLE)) {
	      aCommonType = XMLSchema.DOUBLE ;
	  }
	  else if(theLeftDatatype.equals(XMLSchema.FLOAT) || theRightDatatype.equals(XMLSchema.FLOAT)) {
	      aCommonType = XMLSchema.FLOAT;
	  }
	  else if(theLeftDatatype.equals(XMLSchema.DECIMAL) || theRightDatatype.equals(XMLSchema.DECIMAL)) {
	      aCommonType = XMLSchema.DECIMAL;
	  }
	  else {
	      aCommonType = XMLSchema.DECIMAL;
	  }
      return aCommonType;

  }
  
}
