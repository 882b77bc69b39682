/*
 * Evaluates a two-argument power function over literal arguments and returns the result as a
 * literal wrapped in ValueOrError. internalEvaluate checks that both values are literals, reads
 * each as a double and hands them to Math.pow, mapping non-literals and exceptions to Error. The
 * class also supplies its operator symbol, visitor dispatch and copying.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Returns the power of the first argument raised to the power of the
 * second argument</p>
 *
 */
public final class Pow extends AbstractFunction implements MathFunction {

	public Pow() {
		// Registers the function under three names; the leading 2 matches the two positions
		// internalEvaluate reads.
		super(2, XPathMathFunctions.pow.toString(), "http://www.w3.org/2003/11/swrlb#pow", LeviathanFunctions.pow.toString());
	}

	public Pow(final Expression left, final Expression right) {
		this();

		// Stores the operands in the inherited mArgs in base-then-exponent order, so 2 and 10
		// evaluate to 1024.0.
		mArgs = Lists.newArrayList(left, right);
	}

    private Pow(final Pow expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		if (assertLiteral(args[0]) && assertLiteral(args[1])) {
			final Literal aLeft = (Literal) args[0];
			final Literal aRight = (Literal) args[1];
			try {
				return ValueOrError.General.of(Values.literal(Math.pow(Literal.doubleValue(aLeft),
											  Literal.doubleValue(aRight))));
			}
			catch (final ArithmeticException | NumberFormatException ae) {
				return ValueOrError.Error;
			}
		}
		else {
			return ValueOrError.Error;
		}
	}


  @Override
  public String getOpString() {
    return "^";
  }

  @Override
  public void accept(final ExpressionVisitor v) {
    v.visit(this);
  }

  @Override
  public Pow copy() {
    return new Pow(this);
  }
}
