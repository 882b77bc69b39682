/*
 * Rounds a numeric value to a given number of decimal places using banker's rounding, where exact
 * halves go to the even neighbour. It is registered under the XPath round-half-to-even and SWRL
 * roundHalfToEven names. The optional second argument is the precision and defaults to zero. The
 * result datatype comes from NumericFunctions.getCommonDatatype applied to both arguments.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>fn:round-half-to-even(x)</p>
 *
 */
public final class RoundHalfToEven extends AbstractFunction
    implements MathFunction {

    /**
     * Precision used when only one argument is given.
     */
    private static final Literal ZERO = Values.literal(0);

    public RoundHalfToEven() {
        super(Range.closed(1, 2),
                XPathFunctions.ontology().round_half_to_even.stringValue(),
                SWRLB.ontology().term("roundHalfToEven").stringValue());
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aLeft = assertNumericLiteral(theArgs[0]);
        // assertNumericLiteral runs before the try, so its failures are not wrapped by the catches
        // below.
        Literal aRight = theArgs.length == 2 ? assertNumericLiteral(theArgs[1]) : ZERO;

        try {
            // The precision's datatype takes part in type promotion, so a double precision makes
            // the result a double even when the value is a decimal.
            URI aDatatype = NumericFunctions.getCommonDatatype(aLeft.getDatatype(), aRight.getDatatype());

            // Rounds the exact decimal value: 2.5 with precision 0 gives 2, 3.5 gives 4, and 2.345
            // with precision 2 gives 2.34. A negative precision rounds to the left of the point,
            // so 125 with -1 gives 120. stripTrailingZeros drops zeros the new scale added, so
            // 2.50 becomes 2.5.
            BigDecimal value = aLeft.decimalValue().setScale(aRight.intValue(), RoundingMode.HALF_EVEN).stripTrailingZeros();
            Value aResult = null;

            if (aDatatype.equals(XMLSchema.INTEGER)) {
                aResult = DrasatorValueFactory.instance().createLiteral(value.longValue(), XMLSchema.INTEGER);
            }
            else if (aDatatype.equals(XMLSchema.DOUBLE)) {
                aResult = DrasatorValueFactory.instance().createLiteral(value.doubleValue());
            }
            else if (aDatatype.equals(XMLSchema.DECIMAL)) {
                aResult = DrasatorValueFactory.instance().createLiteral(value);
            }
            else if (aDatatype.equals(XMLSchema.FLOAT)) {
                aResult = DrasatorValueFactory.instance().createLiteral(value.floatValue());
            }
            else {
                aResult = DrasatorValueFactory.instance().createLiteral(value.longValue(), XMLSchema.DECIMAL);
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
    public String toString() {
        return "roundHalfToEven";
    }

    @Override
    public String getOpString() {
        return "roundHalfToEven";
    }
}
