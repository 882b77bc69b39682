package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Locale;

/**
 * <p>
 * 17.4.5.10 langMatches
 * </p>
 * <pre>
 * http://www.w3.org/TR/2008/REC-rdf-sparql-query-20080115/#func-langMatches
 * http://tools.ietf.org/html/rfc4647#section-3.3.1
 *
 * The "langMatches" function tests whether a language tag matches a language range. The first argument is normally the value of the lang() function
 * applied to an RDF term. The second argument is a simple literal whose lexical form is treated as a language tag. The value returned is an instance of
 * xsd:boolean.
 *
 * Unless the language range is "*", langMatches is an implementation of "Basic Filtering" as defined in [RFC4647].
 * </pre>
 */
public final class LangMatches extends AbstractFunction implements StringFunction {

    /**
     * Arity is two: the tag, then the range.
     */
    public LangMatches() {
        super(2, "LangMatches");
    }

    public LangMatches(final Expression theLeft, final Expression theRight) {
        this();

        setArgs(Lists.<Expression>newArrayList(theLeft, theRight));
    }

    public LangMatches(final Expression theExpr) {
        this();

        setArgs(Lists.<Expression>newArrayList(theExpr));
    }

    private LangMatches(final LangMatches theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {

        // A non-literal argument makes the test false rather than an error, so a FILTER on it just
        // rejects the row.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Boolean.False;
        }

        final Literal aLeft = (Literal)theArgs[0];

        final Literal aRight = (Literal)theArgs[1];

        String aLangStr = aLeft.label();

        // An empty tag never matches, not even the range "*". This is what lang() gives for a
        // literal with no language.
        if (aLangStr.length() == 0) {
            return ValueOrError.Boolean.False;
        }

        // lang range str is case insensitive
        String aLangRangeStr = aRight.label().toLowerCase(Locale.ROOT);

        return langMatches(aLangStr, aLangRangeStr);
    }

    /**
     * Returns the <code>langMatches</code> function
     */
    public static ValueOrError.Boolean langMatches(final String theLanguageTag, final String theLanguageRange) {
        // Exact equality, ignoring case, answers at once without building a LanguageRange.
        if (theLanguageTag.equalsIgnoreCase(theLanguageRange)) {
            return ValueOrError.Boolean.True;
        }
        else {
            // The constructor throws IllegalArgumentException for a malformed range. Basic
            // filtering then treats "en" as matching "en-US" but not "eng", and "*" as matching
            // any tag.
            try {
                Locale.LanguageRange aLangRange = new Locale.LanguageRange(theLanguageRange);

                return ValueOrError.Boolean
                        .of(!Locale.filterTags(ImmutableList.of(aLangRange), ImmutableList.of(theLanguageTag)).isEmpty());
            }
            catch (IllegalArgumentException e) {
                return ValueOrError.Boolean.False;
            }
        }
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public LangMatches copy() {
        return new LangMatches(this);
    }
}
