/*
 * Rounds a numeric literal to the nearest whole number and keeps the result in the argument's own
 * datatype. It is registered under the XPath round and SWRL round names.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * ROUND
 */
public final class Round extends AbstractFunction
    implements MathFunction {


    public Round() {
        super(1, XPathFunctions.ontology().round.stringValue(), SWRLB.ontology().term("round").stringValue());
    }

    @Override
    public String toString() {
        return "ROUND";
    }

    /**
     * Dispatches on the argument's datatype. An xsd:integer is returned unchanged because it has
     * no fraction.
     */
    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        try {
            Literal aArg = assertNumericLiteral(theArgs[0]);

            URI aDatatype = aArg.getDatatype();
            Value aResult = null;

            if (aDatatype.equals(XMLSchema.INTEGER)) {
                aResult = aArg;
            }
            else if (aDatatype.equals(XMLSchema.DOUBLE)) {
                // Math.round rounds halves toward positive infinity, so 2.5 gives 3.0 and -2.5
                // gives -2.0. The result is cast back so it stays xsd:double.
                aResult = DrasatorValueFactory.instance().createLiteral((double) Math.round(aArg.doubleValue()));
            }
            else if (aDatatype.equals(XMLSchema.DECIMAL)) {
                // Decimal values are rounded through their double value and rebuilt as a
                // BigDecimal with no fraction, so 2.5 gives 3.
                aResult = DrasatorValueFactory.instance().createLiteral(new BigDecimal(Math.round(aArg.doubleValue())));
            }
            else if (aDatatype.equals(XMLSchema.FLOAT)) {
                // The float overload of Math.round returns an int, which is cast back to float so
                // the literal stays xsd:float.
                aResult = DrasatorValueFactory.instance().createLiteral((float) Math.round(aArg.floatValue()));
            }
            else {
                // Any other datatype is read through longValue and the result is typed
                // xsd:decimal.
                aResult = DrasatorValueFactory.instance().createLiteral(aArg.longValue(), XMLSchema.DECIMAL);
            }
            return aResult;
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
        return "ROUND";
    }
}
