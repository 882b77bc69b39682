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

/**
 * normalize-space
 *
 * <pre>
 * http://www.w3.org/TR/xpath/#function-normalize-space
 *
 * Returns the argument string with leading and trailing whitespace removed
 * and every sequence of whitespace characters replaced by a single U+0020
 * SPACE character. Whitespace characters are the same as those allowed by
 * the S production in XML [5]: U+0020 SPACE, U+0009 TAB, U+000D RETURN,
 * and U+000A LINEFEED.
 *
 * http://www.w3.org/2003/11/swrlb#normalizeSpace
 *
 * Takes a single string argument and returns the string with white space
 * normalized. That is, leading and trailing white space is trimmed from the
 * input string and multiple internal white space characters (tabs, carriage 
 * returns, linefeeds, spaces, form-feeds and 'other' Unicode whitespace) are
 * replaced with single spaces.
 * </pre>
 * 
 */
public final class NormalizeSpace extends AbstractFunction implements StringFunction {

    public NormalizeSpace() {
        // One function reachable under its own name, the XPath name and the SWRL built-in IRI.
        super(1, "normalizeSpace", XPathFunctions.normalize_space.toString(), "http://www.w3.org/2003/11/swrlb#normalizeSpace");
    }

    public NormalizeSpace(final Expression theArg) {
        this();

        setArgs(Lists.newArrayList(theArg));
    }

    private NormalizeSpace(NormalizeSpace theExpr) {
        super(theExpr);
    }
    
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {

        // Anything but a string literal is an error, unlike langMatches, which answers false.
        if (!assertStringLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

        final Literal aLiteral = (Literal)theArgs[0];
        // Java's \s covers space, tab, newline, vertical tab, form feed and carriage return. Each
        // run collapses to one space before trimming, so "  a\t\nb " gives "a b".
        final String aResult = aLiteral.label().replaceAll("\\s+", " ").trim();
        // The result keeps the input's language tag, or otherwise its datatype.
        if (Literal.isLanguageLiteral(aLiteral)) {
            return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
        }
        else {
            // use datatype
            return ValueOrError.General.of(Values.literal(aResult, aLiteral.datatype()));
        }
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public NormalizeSpace copy() {
        return new NormalizeSpace(this);
    }
}
