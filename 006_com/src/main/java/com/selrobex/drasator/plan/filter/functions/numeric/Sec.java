/*
 * Computes the secant, one over the cosine of an angle given in radians, registered under the
 * Leviathan sec name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Sec
 */
public class Sec extends AbstractFunction
  implements MathFunction {

  public Sec() {
    super(1, LeviathanFunctions.ontology().sec.stringValue());
  }

  @Override
  protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
    try {
      Literal aArg = assertNumericLiteral(theArgs[0]);
      // Computed in double, so 0 gives 1/cos(0) = 1.0. Where the cosine is near zero, the result
      // grows very large rather than raising an ArithmeticException.
      return DrasatorValueFactory.instance().createLiteral(1/Math.cos(aArg.doubleValue()));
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
    return "sec";
  }

  @Override
  public String getOpString() {
    return toString();
  }
}
