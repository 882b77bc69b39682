package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

/**
 * Class StringCast returns a string representation of its argument.
 * <p>
 * Not implemented are the casts for BNodeLiteral.
 *
 */
public final class StringCast extends AbstractFunction implements  CastFunction {

	StringCast() {
		super(1, "xsd:string", XSD.STRING.toString());
	}

	private StringCast(final StringCast theCast) {
		super(theCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Error;
		}
		// Blank nodes and any value that is neither a literal nor an IRI keep the error value.
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			final Datatype aDatatype = aLiteral.datatype();
			// String and language-tagged literals are returned as they are, so a language tag
			// survives. Other literals keep only their label and lose their datatype: 5 typed as
			// xsd:int becomes the string "5".
			if (aDatatype == Datatype.STRING || aDatatype == Datatype.LANG_STRING) {
				// Already a string literal, return as is
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else {
				// Return a new string literal
				aResultValue = ValueOrError.General.of(Values.literal(aLiteral.label()));
			}
		}
		else if (aValue instanceof IRI) {
			// The string is whatever the IRI's toString produces.
			aResultValue = ValueOrError.General.of(Values.literal(aValue.toString())); // Return some representation of the IRI
		}
		return aResultValue;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public StringCast copy() {
		return new StringCast(this);
	}
}
