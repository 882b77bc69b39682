/*
 * Casts one argument to an xsd:integer value. Strings use EvalUtil.toInteger, an xsd:integer
 * literal passes through, and booleans map to the shared One and Zero values. Integer subtypes are
 * read as int, and other numeric literals are truncated from their double value. Null, non-literal
 * or non-numeric input gives ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.XSD;

public final class IntegerCast extends AbstractFunction implements CastFunction {

	public IntegerCast() {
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
			final Literal aLiteral = (Literal) aValue;

			final Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				aResultValue = EvalUtil.toInteger(aLiteral.label());
			}
			else if (aDatatype == Datatype.INTEGER) {
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = Literal.booleanValue(aLiteral) ? ValueOrError.Int.One : ValueOrError.Int.Zero;
			}
			else if (EvalUtil.isIntegerDatatype(aDatatype)) {
				aResultValue = ValueOrError.Int.of(Literal.intValue(aLiteral));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// The int cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
				aResultValue = ValueOrError.Int.of((int) Literal.doubleValue(aLiteral));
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
