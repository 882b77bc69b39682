/*
 * Compares the labels of two string literals while ignoring case, registered only under the SWRLB
 * stringEqualIgnoreCase identifier. Both must be string literals that EvalUtil.isCompatible
 * accepts; otherwise evaluation throws rather than returning FALSE.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class EqualsIgnoreCase extends AbstractFunction implements StringFunction {

    public EqualsIgnoreCase() {
        super(2,
              SWRLB.ontology().term("stringEqualIgnoreCase").stringValue()
        );
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        Literal aOtherLiteral = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
            throw new FunctionEvaluationException("Arguments are not compatible strings");
        }

        // String.equalsIgnoreCase needs equal lengths and then compares char by char with case
        // folded. Example: "Hello" and "hELLO" gives TRUE, while "Hello" and "Hello " gives FALSE.
        return aLiteral.getLabel().equalsIgnoreCase(aOtherLiteral.getLabel()) ?  Values.TRUE : Values.FALSE;
    }
}
