/*
 * Evaluates the one-argument xsd:integer cast. A string literal is parsed by EvalUtil, and an
 * xsd:integer literal is returned as is. A boolean becomes one or zero, other integer subtypes are
 * rebuilt as plain integer literals, and remaining numeric literals are truncated through double
 * to int. Null, non-literal and other datatypes yield ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

/**
 * <p>Implements the <code>xsd:integer</code> casting function</p>
 */
public final class IntegerCast extends AbstractFunction implements CastFunction {
	IntegerCast() {
		super(1, "xsd:integer", XSD.INTEGER.toString());
	}

	private IntegerCast(final IntegerCast theCast) {
		super(theCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Error;
		}

		ValueOrError aResultValue = ValueOrError.Error;

		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			Datatype aDatatype = aLiteral.datatype();

			// The string test runs first, so a string literal's label is always parsed and never
			// reaches the numeric branches.
			if (EvalUtil.isStringLiteral(aLiteral)) {
				aResultValue = EvalUtil.toInteger(aLiteral.label());
			}
            else if (aDatatype == Datatype.INTEGER) {
               aResultValue = ValueOrError.General.of(aLiteral);
            }
            else if (aDatatype == Datatype.BOOLEAN) {
               aResultValue = Literal.booleanValue(aLiteral)
                     ? ValueOrError.Int.One
                     : ValueOrError.Int.Zero;
            }
			else if (EvalUtil.isIntegerDatatype(aDatatype)) {
				// Integer subtypes other than xsd:integer keep their full value, so a large xsd:long
				// is not cut to an int.
				aResultValue = ValueOrError.General.of(Values.literal(Literal.integerValue(aLiteral)));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// The int cast rounds toward zero, so 3.9 gives 3 and -3.9 gives -3. NaN gives 0,
				// and values outside the int range become Integer.MAX_VALUE or Integer.MIN_VALUE.
				aResultValue = ValueOrError.Int.of((int)Literal.doubleValue(aLiteral));
			}
		}

		return aResultValue;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IntegerCast copy() {
		return new IntegerCast(this);
	}
}
