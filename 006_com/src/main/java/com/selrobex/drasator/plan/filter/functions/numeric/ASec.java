/*
 * Computes the inverse secant of one numeric literal as acos(1/x), in radians, under a single
 * Leviathan URI; toString and getOpString both give "sec-1".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>An {@link MathFunction} which supports the LEVI Math asec operator.</p>
 *
 */
public class ASec extends AbstractFunction implements MathFunction {

    public ASec() {
        super(1, LeviathanFunctions.ontology().aSec.stringValue());
    }


    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        try {
            final Literal aArg = assertNumericLiteral(theArgs[0]);
            // Only |x| >= 1 gives a real number: x = 2 gives acos(0.5), about 1.0472, and x = -1
            // gives pi. x = 0 divides to Infinity and, like any x strictly between -1 and 1, ends
            // as NaN rather than raising an exception.
            return DrasatorValueFactory.instance().createLiteral(Math.acos(1d/aArg.doubleValue()));
        } catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        } catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String toString() {
        return "sec-1";
    }

    @Override
    public String getOpString() {
        return toString();
    }
}
