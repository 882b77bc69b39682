/*
 * Computes the sine of an angle in radians, registered under the sin names of the XPath math, SWRL
 * built-in and Leviathan vocabularies.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * SIN
 * 
 */
public final class Sin extends AbstractFunction
    implements MathFunction {

    public Sin() {
        super(1,
            XPathMathFunctions.ontology().sin.stringValue(),
            SWRLB.ontology().sin.stringValue(),
            LeviathanFunctions.ontology().sin.stringValue());
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        // This check runs before the try, so its exceptions are not wrapped here.
        Literal aArg = assertNumericLiteral(theArgs[0]);

        try {
            URI aDatatype = aArg.getDatatype();

            // Besides assertNumericLiteral, the datatype is checked here: only xsd:integer,
            // xsd:double, xsd:decimal and xsd:float pass. Any other datatype that
            // assertNumericLiteral let through is rejected with a FunctionEvaluationException.
            if (aDatatype.equals(XMLSchema.INTEGER) ||
                aDatatype.equals(XMLSchema.DOUBLE) ||
                aDatatype.equals(XMLSchema.DECIMAL) ||
                aDatatype.equals(XMLSchema.FLOAT)) {
                // Every accepted type is converted to double, so sin(0) gives 0.0 and an integer
                // input still yields a double literal.
                return DrasatorValueFactory.instance().createLiteral(Math.sin(aArg.doubleValue()));
            }
            else {
                throw new FunctionEvaluationException();
            }
        }
        catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        }
        catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String toString() {
        return "sin";
    }

    @Override
    public String getOpString() {
        return "sin";
    }
}
