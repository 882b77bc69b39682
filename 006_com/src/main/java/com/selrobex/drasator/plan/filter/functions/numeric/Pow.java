/*
 * Evaluates a two-argument power function, raising the base to the exponent, with ^ as its
 * operator text. It is registered under the pow names of the XPath math, SWRL built-in and
 * Leviathan vocabularies.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Pow
 *
 */
public final class Pow extends AbstractFunction
    implements MathFunction {
    
    public Pow() {
        super(2, XPathMathFunctions.ontology().pow.stringValue(), SWRLB.ontology().term("pow").stringValue(), LeviathanFunctions.ontology().pow.stringValue());
    }

    /**
     * Both operands are converted to double before Math.pow, so integer inputs still give a double
     * literal: 2 and 10 give 1024.0. The numeric checks run before the try, so their exceptions
     * are not wrapped here.
     */
    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aLeft = assertNumericLiteral(theArgs[0]);
        Literal aRight = assertNumericLiteral(theArgs[1]);

        try {
            return DrasatorValueFactory.instance().createLiteral(Math.pow(aLeft.doubleValue(), aRight.doubleValue()));
        }
        catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        }
        catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String getOpString() {
        return "^";
    }
}
