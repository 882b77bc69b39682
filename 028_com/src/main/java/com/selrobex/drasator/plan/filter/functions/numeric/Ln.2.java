/*
 * Computes the natural logarithm of one numeric argument as a filter function and returns it as a
 * double literal. The function is known under two function IRIs. internalEvaluate checks that the
 * argument is numeric, converts it to double and applies Math.log. Arithmetic and number-format
 * failures are rethrown as ExpressionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Return the log base e of the argument, which is returned as a <tt>xsd:double</tt>.</p>
 */
public final class Ln extends AbstractFunction implements MathFunction {
	protected Ln() {
		// Arity is one, so only theArgs[0] is read.
		super(1, XPathMathFunctions.ontology().log.stringValue(), LeviathanFunctions.ontology().ln.stringValue());
	}

	public Ln(final Ln theExpr) {
		super(theExpr);
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);

			// Math.log gives 0.0 for 1, negative infinity for 0 and NaN for negatives, all without
			// throwing.
			return DrasatorValueFactory.instance().createLiteral(Math.log(aArg.doubleValue()));
		}
		catch(ArithmeticException e) {
			throw new ExpressionEvaluationException(e);
		}
		catch(NumberFormatException e) {
			throw new ExpressionEvaluationException(e);
		}
	}

	public String getOpString() {
		return "ln";
	}

	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	public Ln copy() {
		return new Ln(this);
	}
}
