/*
 * Computes the inverse cosecant of one numeric literal as asin(1/x), in radians, under a single
 * Leviathan URI; toString and getOpString both give "cosec-1".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>An {@link MathFunction} which supports the LEVI Math acosec operator.</p>
 *
 */
public class ACosec extends AbstractFunction implements MathFunction {

    public ACosec() {
        super(1, LeviathanFunctions.ontology().aCosec.stringValue());
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        try {
            final Literal aArg = assertNumericLiteral(theArgs[0]);
            // Division is done in double, so x = 0 gives Infinity and then NaN instead of an
            // ArithmeticException. Likewise x = 2 gives asin(0.5), about 0.5236, and any x
            // strictly between -1 and 1 gives NaN.
            return DrasatorValueFactory.instance().createLiteral(Math.asin(1d/aArg.doubleValue()));
        } catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        } catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String toString() {
        return "cosec-1";
    }

    @Override
    public String getOpString() {
        return toString();
    }
}
