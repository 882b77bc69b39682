/*
 * Answers TRUE only for a literal whose datatype is numeric and whose label is a valid number.
 * URIs, blank nodes, untyped literals and badly formed numerals all give FALSE.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>The isNumeric function</p>
 */
public final class IsNumeric extends AbstractFunction {

	@java.lang.SuppressWarnings("unchecked")
	public IsNumeric() {
		// Takes one argument.
		super(1, new String[]{"IsNumeric"});
	}

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Value aValue = theArgs[0];
        if(aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            // An untyped literal such as "12" counts as not numeric, even though its label would
            // parse.
            if (aLiteral.getDatatype() == null) {
                return Values.FALSE;
            }
            else if (EvalUtil.isNumericDatatype(aLiteral.getDatatype()) && EvalUtil.isValidNumber(aLiteral.getLabel())) {
                return Values.TRUE;
            }
        }
        // Non-literal values and literals with a non-numeric datatype end up here.
        return Values.FALSE;
    }
}
