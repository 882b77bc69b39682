/*
 * Returns the part of the first string literal's label that precedes the first occurrence of the
 * second's label, for the XPath substring-before and SWRLB substringBefore identifiers. The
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

public final class StrBefore extends AbstractFunction implements StringFunction {
    /**
     * Static empty string, to use if there are no matches for StrBefore.
     */
    private static final Literal NO_MATCH = Values.literal("");

    public StrBefore() {

        super(2,
              XPathFunctions.ontology().substring_before.stringValue(),
              SWRLB.ontology().term("substringBefore").stringValue()
        );
    }

    @Override
    public String toString() {
      return "STRBEFORE";
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        Literal aOtherLiteral = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
            throw new FunctionEvaluationException("Arguments are not compatible strings");
        }

        // indexOf finds the leftmost occurrence, so the result stops at the first match even when
        // the second label appears again later.
        final int aIndex = aLiteral.getLabel().indexOf(aOtherLiteral.getLabel());

        if (aIndex == -1) {
            return NO_MATCH;
        }

        // Example: "abcabc" and "c" gives index 2, and substring(0, 2) is "ab". An empty second
        // label matches at 0 and gives an empty result that still carries the first argument's
        // tag, unlike NO_MATCH, which is untagged.
        final String aResult = aLiteral.getLabel()
                                       .substring(0, aIndex);

        if (aLiteral.getLanguage() != null) {
            return Values.literal(aResult, aLiteral.getLanguage());
        } else if (aLiteral.getDatatype() != null) {
            return Values.literal(aResult, aLiteral.getDatatype());
        } else {
            return Values.literal(aResult);
        }
    }
}
