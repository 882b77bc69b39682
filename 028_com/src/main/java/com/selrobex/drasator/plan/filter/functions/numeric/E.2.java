/*
 * Provides a filter function that yields Euler's number when called with no argument, or e raised
 * to one numeric argument. The constructors allow zero to one argument and pass three function
 * identifiers to the superclass. Evaluation returns a cached constant for the empty case, and
 * otherwise computes the power as a double and wraps arithmetic or number-format errors in
 * ExpressionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Math.E, or Math.E raised to the power of the argument.
 *
 */
public final class E extends AbstractFunction implements MathFunction {

	/**
	 * Built once and shared, so the no-argument case creates no new literal per call.
	 */
	private static final Literal e = Values.literal(Math.E);

  protected E() {
    this(Collections.<Expression>emptyList());
  }

	protected E(final List<Expression> theArgs) {
    // Range.closed(0, 1) accepts either zero or one argument.
    super(theArgs, Range.closed(0, 1),
		      new String[] {
		      LeviathanFunctions.ontology().e.stringValue(),
		      XPathMathFunctions.ontology().exp.toString(),
		      "http://jena.hpl.hp.com/ARQ/function#e" });
  }
	
	public E(final E theFunction) {
		super(theFunction);
	}

  @Override
  protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
    if (theArgs.length == 0) {
      return e;
    }

    final Literal aRight = assertNumericLiteral(theArgs[0]);

    try {
      // Example: an argument of 2 gives Math.pow(Math.E, 2.0), about 7.389.
      return DrasatorValueFactory.instance().createLiteral(Math.pow(Math.E, aRight.doubleValue()));
    } catch (ArithmeticException e) {
      throw new ExpressionEvaluationException(e);
    } catch (NumberFormatException e) {
      throw new ExpressionEvaluationException(e);
    }
  }

  @Override
  public String getOpString() {
    return "E";
  }

  @Override
  public void accept(final ExpressionVisitor theVisitor) {
    theVisitor.visit(this);
  }

  @Override
  public E copy() {
    // Delegates to the copy constructor.
    return new E(this);
  }
}
