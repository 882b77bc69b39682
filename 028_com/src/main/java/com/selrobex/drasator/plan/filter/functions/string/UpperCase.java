/*
 * Evaluates the upper-case string function on a single literal argument. It returns Error when the
 * argument fails the string-literal check; otherwise it builds a new literal from the upper-cased
 * label. A language tag is kept, or otherwise the datatype, so only the label text changes. The
 * type joins the expression tree through accept and copy like the other functions.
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
 * <p>Converts a literals label to upper case.</p>
 *
 */
public final class UpperCase extends AbstractFunction implements StringFunction {

    /**
     * <p>Constructor.</p>
     * 
     */
	public UpperCase() {
		// Arity is exactly 1, and the function answers to three names: the UCASE keyword, the
		// XPath upper-case function and the SWRL built-in URI.
		super(1,
              "UCASE",
			  XPathFunctions.upper_case.toString(),
              "http://www.w3.org/2003/11/swrlb#upperCase");
	}

    /**
     * <p>Constructor.</p>
     * 
     * @param theArg    the expression to transform
     */
	public UpperCase(final Expression theArg) {
		// this() must run first so the arity and names are in place before setArgs receives the
		// argument.
		this();
        // The single expression is wrapped in a one-element list because setArgs takes a list.
        setArgs(Lists.newArrayList(theArg));
	}

    /**
     * <p>Constructor.</p>
     * 
     * @param theExpr   the expression to copy
     */
	private UpperCase(final UpperCase theExpr) {
		super(theExpr);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {

        // A failed check gives Error instead of throwing, so the caller decides how an invalid
        // argument propagates.
        if (!assertStringLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

		Literal aLiteral = (Literal) theArgs[0];

		// toUpperCase() uses the root locale, and the length can change: "ß" becomes "SS".
		String aResult = aLiteral.label().toUpperCase(Locale.ROOT);

		// A language-tagged input such as "straße"@de gives "STRASSE"@de; any other input keeps
		// its original datatype.
		if (Literal.isLanguageLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
		}
		return ValueOrError.General.of(Values.literal(aResult, aLiteral.datatype()));

	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		// Double dispatch: the visitor picks its UpperCase-specific overload.
		theVisitor.visit(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public UpperCase copy() {
		// Goes through the private copy constructor, which copies state via AbstractFunction.
		return new UpperCase(this);
	}
}
