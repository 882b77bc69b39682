/*
 * Returns the part of the first string literal's label that follows the first occurrence of the
 * second's label, for the XPath substring-after and SWRLB substringAfter identifiers. The
 * arguments must be string literals that EvalUtil.isCompatible accepts. A match yields a literal
 * carrying the first argument's language tag, or failing that its datatype. No match yields the
 * shared empty literal, which has neither.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class StrAfter extends AbstractFunction implements StringFunction {
    /**
     * Static empty string, to use if there are no matches for StrAfter.
     */
    private static final Literal NO_MATCH = Values.literal("");

    public StrAfter() {

        super(2,
              XPathFunctions.ontology().substring_after.stringValue(),
              SWRLB.ontology().term("substringAfter").stringValue()
        );
    }

    @Override
    public String toString() {
      return "STRAFTER";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        Literal aOtherLiteral = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
            throw new FunctionEvaluationException("Arguments are not compatible strings");
        }

        // indexOf finds the leftmost occurrence, so any later repeats of the second label remain
        // in the result.
        final int aIndex = aLiteral.getLabel().indexOf(aOtherLiteral.getLabel());

        if (aIndex == -1) {
            return NO_MATCH;
        }

        // Skipping past the matched text leaves the remainder. Example: "abcabc" and "b" gives
        // index 1, and substring(2) is "cabc". An empty second label matches at 0, so the whole
        // input comes back with its tag.
        String aResult = aLiteral.getLabel()
                                 .substring(aIndex + aOtherLiteral.getLabel().length());


        if (aLiteral.getLanguage() != null) {
            return Values.literal(aResult, aLiteral.getLanguage());
        } else if (aLiteral.getDatatype() != null) {
            return Values.literal(aResult, aLiteral.getDatatype());
        } else {
            return Values.literal(aResult);
        }
    }
}
