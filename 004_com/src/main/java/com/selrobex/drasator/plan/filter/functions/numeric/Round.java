/*
 * Rounds one numeric literal, choosing the method by datatype. Integer-family values pass through
 * as xsd:integer. Double and float go through Math.round and keep their type. Decimal is rounded
 * exactly with BigDecimal. Any other numeric type is converted to a long typed xsd:decimal. Parse
 * and arithmetic failures give an error.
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
import java.math.RoundingMode;

/**
 * <p>Numeric Functions</p>
 *
 */

public final class Round extends AbstractFunction implements MathFunction {

	public Round() {
		super(1, "ROUND", XPathFunctions.round.toString(), "http://www.w3.org/2003/11/swrlb#round");
	}

	public Round(final Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	private Round(final Round theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		try {
			
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			Datatype aDatatype = aArg.datatype();
			
			Value aResult;

			// Integer-family values are already whole; they are re-read as a long and retyped
			// xsd:integer.
			if (EvalUtil.isIntegerDatatype(aDatatype)) {
				aResult = Values.literal(Literal.longValue(aArg), Datatype.INTEGER);
			}
			else if (aDatatype == Datatype.DOUBLE) {
				// Math.round rounds halves up, so 2.5 gives 3.0 and -2.5 gives -2.0; the long
				// result is cast back to double.
				aResult = Values.literal((double) Math.round(Literal.doubleValue(aArg)));
			}
			else if (aDatatype == Datatype.DECIMAL) {
				// Rounded directly, with no double in between, halves toward positive infinity.
				aResult = Values.literal(Literal.decimalValue(aArg).add(BigDecimal.valueOf(5, 1)).setScale(0, RoundingMode.FLOOR));
			}
			else if (aDatatype == Datatype.FLOAT) {
				// Math.round(float) returns an int, cast back to float; e.g. 1.5f gives 2.0f.
				aResult = Values.literal((float) Math.round(Literal.floatValue(aArg)));
			}
			else {
				aResult = Values.literal(Literal.longValue(aArg), Datatype.DECIMAL);
			}
			
			return ValueOrError.General.of(aResult);
		} catch (ArithmeticException | NumberFormatException e) {
			// A value that fails to parse, or an arithmetic failure during conversion, is reported
			// as an error.
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "ROUND";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Round copy() {
		return new Round(this);
	}
}
