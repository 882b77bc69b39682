/*
 * Tests whether the label of the first string literal contains the label of the second, for the
 * XPath contains and SWRLB contains identifiers. Both arguments must be string literals, and
 * EvalUtil.isCompatible must accept the pair; otherwise evaluation throws instead of returning
 * FALSE.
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

public final class Contains extends AbstractFunction implements StringFunction {

    public Contains() {

        super(2,
              XPathFunctions.ontology().contains.stringValue(),
              SWRLB.ontology().term("contains").stringValue()
        );
    }

    @Override
    public String toString() {
      return "CONTAINS";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        Literal aOtherLiteral = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
            throw new FunctionEvaluationException("Arguments are not compatible strings");
        }

        // This is a plain String.contains on the labels, so the test is case-sensitive and an
        // empty second label always yields TRUE. Example: "foobar" and "oba" gives TRUE.
        return aLiteral.getLabel().contains(aOtherLiteral.getLabel()) ?  Values.TRUE : Values.FALSE;
    }
}
