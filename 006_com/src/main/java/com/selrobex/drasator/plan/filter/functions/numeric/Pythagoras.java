/*
 * Computes the hypotenuse length from two non-negative side lengths, registered under the
 * Leviathan pythagoras name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Pythagoras
 */
public class Pythagoras extends AbstractFunction
  implements MathFunction {

  public Pythagoras() {
    super(2, LeviathanFunctions.ontology().pythagoras.stringValue());
  }

  /**
   * The numeric checks run inside the try, so a NumberFormatException raised while reading either
   * argument also becomes a FunctionEvaluationException.
   */
  @Override
  protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
    try {
      Literal aSideA = assertNumericLiteral(theArgs[0]);
      Literal aSideB = assertNumericLiteral(theArgs[1]);

      // Negative side lengths are rejected before computing. Zero is allowed, so (0, 5) gives 5.0.
      if (aSideA.doubleValue() < 0 || aSideB.doubleValue() < 0) {
        throw new FunctionEvaluationException();
      }

      // Computes sqrt(a*a + b*b) in double arithmetic: sides 3 and 4 give sqrt(9 + 16) = 5.0.
      return DrasatorValueFactory.instance().createLiteral(Math.sqrt(aSideA.doubleValue() * aSideA.doubleValue() + aSideB.doubleValue() * aSideB.doubleValue()));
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
    return "pythagoras";
  }

  @Override
  public String getOpString() {
    return toString();
  }
}
