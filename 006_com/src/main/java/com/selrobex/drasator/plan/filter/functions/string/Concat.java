/*
 * Joins the labels of any number of string literals, left to right, into one literal.
 * internalEvaluate checks each argument with assertStringLiteral as it reaches it, so a non-string
 * argument anywhere aborts with FunctionEvaluationException. Two flags decide the result's form:
 * the language tag survives only if every argument carries the first argument's tag; failing that,
 * xsd:string survives only if every argument has a datatype; failing both, the result is a plain
 * literal.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Concat extends AbstractFunction implements StringFunction {

    /**
     * Empty string, used as return value if no arguments are passed to the function.
     */
    private static final Literal EMPTY_STRING = Values.literal("");

    public Concat() {

        // Range.all() is passed where the fixed-arity functions pass a count, so no bound is
        // placed here on the number of arguments. The other two values are the XPath concat and
        // SWRLB stringConcat identifiers.
        super(Range.all(),
              XPathFunctions.ontology().concat.stringValue(),
              SWRLB.ontology().term("stringConcat").stringValue()
        );
    }

    @Override
    public String toString() {
      return "CONCAT";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        // With no arguments there is no first literal to take a tag from, so the shared empty
        // literal is returned.
        if (theArgs == null || theArgs.length == 0) {
            return EMPTY_STRING;
        }

        final Literal aFirstLiteral = assertStringLiteral(theArgs[0]);
        final String aLang = aFirstLiteral.getLanguage();
        boolean aNeedsLang = aLang != null;
        boolean aNeedsDatatype = aFirstLiteral.getDatatype() != null;

        final StringBuilder aResult = new StringBuilder(aFirstLiteral.getLabel());

        for (int i = 1; i < theArgs.length; i++) {
            final Literal aValue = assertStringLiteral(theArgs[i]);
            aNeedsDatatype = aNeedsDatatype && aValue.getDatatype() != null;
            // Because of short-circuiting, aLang.equals only runs while aNeedsLang is still true,
            // and that requires aLang to be non-null. Example: "a"@en with "b"@en gives "ab"@en,
            // while "a"@en with "b"@fr clears the flag for the rest of the loop.
            aNeedsLang = aNeedsLang && aLang.equals(aValue.getLanguage());

            aResult.append(aValue.getLabel());
        }

        if (aNeedsLang) {
            return DrasatorValueFactory.instance().createLiteral(aResult.toString(), aLang);
        } else if (aNeedsDatatype) {
            return DrasatorValueFactory.instance().createLiteral(aResult.toString(), DrasatorValueFactory.XSD.STRING);
        } else {
            return DrasatorValueFactory.instance().createLiteral(aResult.toString());
        }
    }
}
