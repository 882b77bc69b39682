/*
 * Takes the n-th root of a value by raising it to 1/n, registered under the Leviathan root name.
 * The first argument is the value and the second is the root degree.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Root
 */
public final class Root extends AbstractFunction
  implements MathFunction {

  public Root() {
    super(2, LeviathanFunctions.ontology().root.stringValue());
  }

  @Override
  protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
    try {
      Literal aVal = assertNumericLiteral(theArgs[0]);
      Literal aRoot = assertNumericLiteral(theArgs[1]);
      // The 1.0 forces floating-point division, so an integer degree is not truncated: 16 and 2
      // give pow(16, 0.5) = 4.0. A degree of 0 makes the exponent Infinity.
      return DrasatorValueFactory.instance().createLiteral(Math.pow(aVal.doubleValue(), 1.0/aRoot.doubleValue()));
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
    return "root";
  }

  @Override
  public String getOpString() {
    return toString();
  }
}
