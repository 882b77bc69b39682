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

public final class DoubleCast extends AbstractFunction implements CastFunction {

	DoubleCast() {
		super(1, "xsd:double", XSD.DOUBLE.toString());
	}

	private DoubleCast(final DoubleCast theCast) {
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
				aResultValue = EvalUtil.toDouble(aLiteral.label());
			}
			else if (aDatatype == Datatype.DOUBLE) {
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral)
					                                           ? Values.literal(1.0d)
					                                           : Values.literal(0.0d));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// For example an integer 7 becomes the double 7.0, while a decimal with more
				// significant digits than a double holds loses precision.
				aResultValue = ValueOrError.General.of(Values.literal(Literal.doubleValue(aLiteral)));
			}
		}
		return aResultValue;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DoubleCast copy() {
		return new DoubleCast(this);
	}
}
