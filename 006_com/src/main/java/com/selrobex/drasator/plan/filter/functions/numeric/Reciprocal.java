/*
 * Returns one divided by a numeric argument as a double literal, registered under the Leviathan
 * reciprocal name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Reciprocal
 */
public class Reciprocal extends AbstractFunction
  implements MathFunction {

  public Reciprocal() {
    super(1, LeviathanFunctions.ontology().reciprocal.stringValue());
  }

  /**
   * The division is done in double, so 4 gives 0.25 and 0 gives Infinity rather than an
   * ArithmeticException. The numeric check sits inside the try, so a NumberFormatException from it
   * becomes a FunctionEvaluationException.
   */
  @Override
  protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
    try {
      Literal aArg = assertNumericLiteral(theArgs[0]);
      return DrasatorValueFactory.instance().createLiteral(1/(aArg.doubleValue()));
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
    return "reciprocal";
  }

  @Override
  public String getOpString() {
    return toString();
  }
}
