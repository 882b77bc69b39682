/*
 * Computes the natural logarithm of one numeric literal as a double literal, registered under both
 * an XPath math IRI and a Leviathan IRI.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the natural logarithm of the argument
 */
public final class Ln extends AbstractFunction implements MathFunction {

    protected Ln() {
        super(1,
              XPathMathFunctions.ontology().log.stringValue(), LeviathanFunctions.ontology().ln.stringValue());
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        try {
            // Math.log does not throw: zero gives negative infinity and a negative argument gives
            // NaN, so the catches only see failures from reading the literal, such as an
            // unparsable label.
            Literal aArg = this.assertNumericLiteral(theArgs[0]);
            
            return DrasatorValueFactory.instance().createLiteral(Math.log(aArg.doubleValue()));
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
    	return "ln";
    }
}
