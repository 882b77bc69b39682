/*
 * Negates one numeric literal and picks the arithmetic from the literal's datatype: integer types
 * through long, double, decimal through BigDecimal, and float. The result is wrapped in
 * ValueOrError, and any ArithmeticException or NumberFormatException becomes ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;

/**
 * <p>
 * Prefix sign (-) for numbers
 * </p>
 *
 *
 */
public final class UnaryMinus extends AbstractFunction implements MathFunction {

	/**
	 * Constructs with no children
	 */
	public UnaryMinus() {
		super(1, XPathFunctions.unary_minus.toString(), "http://www.w3.org/2003/11/swrlb#unaryMinus");
	}

	/**
	 * Constructs with parameters 
	 */
	public UnaryMinus(final Expression theArg) {
		this();
		mArgs = Lists.newArrayList(theArg);
	}

	/**
	 * copy constructor
	 */
	private UnaryMinus(UnaryMinus theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];

			// argument datatype
			Datatype aDatatype = aArg.datatype();
			// result value
			Value aResult = null;

			// Every datatype that EvalUtil.isIntegerDatatype accepts is negated through its long
			// value and retyped as INTEGER, so 5 of any integer type becomes the INTEGER -5.
			if (EvalUtil.isIntegerDatatype(aDatatype)) {
				aResult = Values.literal(Literal.longValue(aArg) * -1, Datatype.INTEGER);
			}
			else if (aDatatype == Datatype.DOUBLE) {
				// Multiplying by -1 also flips the sign of zero, so 0.0 becomes -0.0.
				aResult = Values.literal(Literal.doubleValue(aArg) * -1);
			}
			else if (aDatatype == Datatype.DECIMAL) {
				// The multiplier has scale 0, so the operand's scale is kept: 2.50 becomes -2.50.
				aResult = Values.literal(Literal.decimalValue(aArg).multiply(new BigDecimal("-1")));
			}
			else if (aDatatype == Datatype.FLOAT) {
				// The product stays a float, for example 1.5f becomes -1.5f, and goes to the float
				// overload of Values.literal.
				aResult = Values.literal(Literal.floatValue(aArg) * -1);
			}

			return ValueOrError.General.of(aResult);
		}
		catch (ArithmeticException | NumberFormatException e) {
			// Conversion failures from the Literal accessors end up here as ValueOrError.Error.
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		return "unaryMinus";
	}

	@Override
	public String getOpString() {
		return "unaryMinus";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnaryMinus copy() {
		return new UnaryMinus(this);
	}
}
