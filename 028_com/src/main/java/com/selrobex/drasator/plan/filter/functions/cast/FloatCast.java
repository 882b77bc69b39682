/*
 * Casts one argument to an xsd:float literal. A string label is parsed by EvalUtil.toFloat, a
 * float literal is returned unchanged, a boolean becomes 1.0 or 0.0, and any other numeric literal
 * is narrowed through its float value. Null, an IRI or a non-numeric datatype yields
 * ValueOrError.Error.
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

public final class FloatCast extends AbstractFunction implements CastFunction {

	FloatCast() {
		super(1, "xsd:float", XSD.FLOAT.toString());
	}

	private FloatCast(final FloatCast theCast) {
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
			final Literal aLiteral = (Literal) aValue;

			final Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				aResultValue = EvalUtil.toFloat(aLiteral.label());
			}
			else if (aDatatype == Datatype.FLOAT) {
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral)
					                                           ? Values.literal(1.0f)
					                                           : Values.literal(0.0f));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// Converts through the float value, so the integer 16777217 comes out as
				// 16777216.0, because a float carries only 24 bits of precision.
				aResultValue = ValueOrError.General.of(Values.literal(Literal.floatValue(aLiteral)));
			}
		}
		return aResultValue;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public FloatCast copy() {
		return new FloatCast(this);
	}
}
