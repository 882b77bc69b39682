/*
 * Implements a one-argument lowercase string function that is registered under a SPARQL name, an
 * XPath name and a SWRL built-in URI. Evaluation gives Error unless the argument is a string
 * literal. Otherwise the label is lowercased with the root locale, so the result does not depend
 * on the default locale of the JVM. The result keeps the language tag when the input has one.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Locale;

/**
 * Function to convert the argument string to lowercase
 */
public final class LowerCase extends AbstractFunction implements StringFunction {

	/**
	 * Package-private, so code outside this package creates the function through the one-argument
	 * constructor and supplies its argument there.
	 */
	LowerCase() {
		super(1,
		      "LCASE",
		      XPathFunctions.lower_case.toString(),
		      "http://www.w3.org/2003/11/swrlb#lowerCase");
	}

	public LowerCase(final Expression theArg) {
		this();

		setArgs(Lists.<Expression>newArrayList(theArg));
	}
	
	private LowerCase(final LowerCase theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final ValueOrError aResult;
		
		// A non-string argument, such as a number or an IRI, yields the Error value rather than an
		// exception.
		if (!assertStringLiteral(theArgs[0])) {
			aResult = ValueOrError.Error;
		}
		else {
			final Literal aLiteral = ((Literal) theArgs[0]);
			String aLabel = aLiteral.label();
			String aString = aLabel.toLowerCase(Locale.ROOT);
			
			// toLowerCase returns the same instance when nothing changed
			if (aString == aLabel) {
				// Returning the input literal unchanged keeps whatever datatype or language tag it
				// already had.
				aResult = ValueOrError.General.of(aLiteral);
			}
			else if (Literal.isLanguageLiteral(aLiteral)) {
				// A tagged input like "ABC"@en becomes "abc"@en; the tag itself is passed through
				// and not lowercased.
				aResult = ValueOrError.General.of(Values.literal(aString, aLiteral.lang().get()));
			}
			else {
				aResult = ValueOrError.General.of(Values.literal(aString));
			}

		}
		
		return aResult;
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public LowerCase copy() {
		return new LowerCase(this);
	}
}
